/*
 * Robolectric tests that drive the speech capture channel through the test base's call and listen
 * helpers and check what reaches the audio stream's listener. Before each test a fake microphone
 * source is installed that hands out a fixed PCM ramp once and then only zero-length reads. The
 * activity's own voiceRecorder is kept so the tests can inspect its recorder, recording flag and
 * sink. The tests cover streaming and stop, the permission prompt held under request code 7102,
 * and capture ending for four causes: no listener, focus loss, stream cancel and activity stop.
 */
package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

import messaging.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTestBase;

/** The speech_capture channel and its speech_audio stream, with MainActivity's 7102 and onStop paths. */
public class SpeechCaptureTest extends AppTestBase {
    static final String CHANNEL = "com.drasanix.health/speech_capture";
    static final String AUDIO = "com.drasanix.health/speech_audio";
    static final String MIC = Manifest.permission.RECORD_AUDIO;

    SpeechCapture capture;
    /** The microphone: 12,000 bytes of PCM, then silence that reads as nothing. */
    final byte[] pcm = new byte[12_000];
    /**
     * Bytes of pcm handed out so far; shared by every read, so the buffer is delivered once in
     * total however the recorder splits its reads.
     */
    int served;

    @Before
    public void microphone() {
        // Fills a ramp rather than zeros so order errors show; e.g. index 37 gives 259, which
        // wraps to 3.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Caps each read at what is left; e.g. a 4,096-byte read after 10,000 served
                // returns 2,000, and every later read returns 0.
                int count = Math.min(size, pcm.length - served);
                System.arraycopy(pcm, served, data, offset, count);
                served += count;
                // An empty read yields the processor so a reading loop that spins on zero-length
                // results does not crowd out other threads.
                if (count == 0) Thread.yield();
                return count;
            }
        });
        capture = activity.voiceRecorder;
    }

    @After
    public void reset() {
        // Capture is stopped before the source is cleared so no read reaches a missing source.
        capture.stopRecording();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startStreamsTheMicrophonePcmAndStopEndsIt() throws InterruptedException {
        assertEquals(true, call(CHANNEL, "available", null).value);
        grant(MIC);
        List<Object> events = listen(AUDIO);
        assertEquals(true, call(CHANNEL, "start", null).value);
        assertEquals(16_000, capture.recorder.getSampleRate());
        assertEquals(1, capture.recorder.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, capture.recorder.getAudioFormat());
        // Waits until all 12,000 bytes arrive in order; a second start while recording then still
        // answers true.
        assertArrayEquals(pcm, received(events, pcm.length));
        assertEquals(true, call(CHANNEL, "start", null).value);

        assertEquals("success null", call(CHANNEL, "stop", null).toString());
        assertFalse(capture.recording.get());
        assertNull(capture.recorder);
    }

    @Test
    public void withoutPermissionStartPromptsUnder7102AndTheAnswerSettlesTheHeldStart() {
        listen(AUDIO);
        BinaryMessenger.Reply cancelled = call(CHANNEL, "start", null);
        // The first start without the permission is held unanswered while the prompt is open.
        assertFalse(cancelled.done);
        assertEquals(7102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("MIC_PERMISSION_BUSY", call(CHANNEL, "start", null).errorCode);
        assertEquals("success null", call(CHANNEL, "cancel", null).toString());
        assertEquals("MIC_CANCELLED", cancelled.errorCode);
        // The cancelled prompt is still answered so the next start can raise a fresh one.
        answerPrompt(-1);

        BinaryMessenger.Reply denied = call(CHANNEL, "start", null);
        answerPrompt(-1);
        assertEquals("MIC_PERMISSION", denied.errorCode);

        BinaryMessenger.Reply granted = call(CHANNEL, "start", null);
        // The grant must be in place before the result 0 arrives for the held start to resolve
        // true and begin recording.
        grant(MIC);
        answerPrompt(0);
        assertEquals(true, granted.value);
        assertTrue(capture.recording.get());
    }

    @Test
    public void captureEndsWithoutAListenerOnFocusLossStreamCancelAndOnStop() {
        grant(MIC);
        // With no listener on the audio stream, start fails with MIC_STREAM and nothing records.
        assertEquals("MIC_STREAM", call(CHANNEL, "start", null).errorCode);
        assertFalse(capture.recording.get());

        List<Object> events = listen(AUDIO);
        call(CHANNEL, "start", null);
        // Takes the listener from the last focus request and reports a transient loss, which must
        // stop capture and send "focus:loss".
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(capture.recording.get());
        assertTrue(events.contains("focus:loss"));

        call(CHANNEL, "start", null);
        messenger.cancel(AUDIO);
        assertFalse(capture.recording.get());
        assertNull(capture.sink);

        // A new listener is needed because the cancel above ended the old subscription.
        events = listen(AUDIO);
        call(CHANNEL, "start", null);
        controller.pause().stop();
        assertTrue(events.contains(map("type", "error", "code", "MIC_INTERRUPTED")));
        assertFalse(capture.recording.get());
    }

    void answerPrompt(int result) {
        // Clears the activity's pending-request flag so a later start can raise a new prompt, then
        // delivers the answer under 7102.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(7102, new String[]{MIC}, new int[]{result});
        idle();
    }

    static byte[] received(List<Object> events, int bytes) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Polls for at most 5 s; on timeout it returns the shorter array so the comparison fails
        // instead of hanging.
        long until = System.currentTimeMillis() + 5000;
        while (out.size() < bytes && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            idle();
            // The list is filled while this loop runs, so it is read and cleared under its own
            // lock; each event must be a byte chunk.
            synchronized (events) {
                for (Object event : events) out.write((byte[]) event, 0, ((byte[]) event).length);
                events.clear();
            }
        }
        return out.toByteArray();
    }
}
