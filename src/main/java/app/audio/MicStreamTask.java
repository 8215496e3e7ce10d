/*
 * Runs in one of two modes over a given AudioRecord. Mode 0 is the capture loop: it reads blocks
 * of up to 3840 bytes and posts each full 1280-byte chunk to the owner's main handler as an
 * AudioChunkEvent. On a failed read it posts a mode 1 task to that handler instead. Mode 1, on the
 * main thread, reports the stream error and stops recording.
 */
package app.audio;

import android.media.AudioRecord;
import android.os.Process;

import java.util.Arrays;

import events.AudioChunkEvent;

/** Reads microphone audio in 1280-byte chunks, or reports a failed stream. */
public final class MicStreamTask implements Runnable {
    public final SpeechCapture owner;
    public final AudioRecord recorder;
    public final int mode;

    public MicStreamTask(final SpeechCapture owner, final AudioRecord recorder, final int mode) {
        this.owner = owner;
        this.recorder = recorder;
        this.mode = mode;
    }

    @Override
    public void run() {
        SpeechCapture mic = owner;
        switch (mode) {
            case 0: {
                final AudioRecord stream = recorder;
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                final byte[] badSamples = new byte[3840];
                final byte[] chunk = new byte[1280];

                int chunkLength = 0;
                // Stops once recording ends or the owner switches to another recorder, so an old
                // loop never posts chunks for a newer stream.
                while (mic.recording.get() && mic.recorder == stream) {
                    int read = 0;
                    try {
                        read = stream.read(badSamples, 0, 3_840, AudioRecord.READ_BLOCKING);
                    }
                    catch (final IllegalStateException error) {
                        read = -3;
                    }
                    if (read > 0) {
                        // Leftover bytes carry over between reads. After a 1000-byte read, the
                        // next 3840-byte read completes that chunk with 280 bytes, posts two more
                        // full chunks and keeps 1000 bytes.
                        for (int offset = 0; offset < read; ) {
                            final int count = Math.min(chunk.length - chunkLength, read - offset);
                            System.arraycopy(badSamples, offset, chunk, chunkLength, count);
                            chunkLength += count;
                            offset += count;
                            if (chunkLength == chunk.length) {
                                // Copies the chunk so each posted event owns its bytes while the
                                // chunk buffer is reused.
                                byte[] activeChunk = Arrays.copyOf(chunk, chunk.length);
                                mic.mainHandler.post(new AudioChunkEvent(mic, stream, activeChunk, 1));
                                chunkLength = 0;
                            }
                        }
                        continue;
                    }
                    // A read of zero, a negative error code, or an IllegalStateException (mapped
                    // to -3) ends the loop.
                    mic.mainHandler.post(new MicStreamTask(mic, stream, 1));
                    return;
                }
                return;
            }
            default: {
                final AudioRecord stream = recorder;
                // Rechecks on the main thread, since recording may have stopped or moved to
                // another stream after the failure was posted.
                if (mic.recording.get() && mic.recorder == stream) {
                    final f6.g_2 mainSink = mic.sink;
                    // When a sink is attached, it receives the type error and code MIC_STREAM
                    // pairs before recording stops.
                    if (mainSink != null) mainSink.b(t6.r_2.Y(new s6.c_2("type", "error"), new s6.c_2("code", "MIC_STREAM")));
                    mic.stopRecording();
                }
                return;
            }
        }
    }
}
