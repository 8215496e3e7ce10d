/*
 * Bridges microphone capture to a message channel. A start request asks for RECORD_AUDIO if
 * needed, opens a 16 kHz mono 16-bit AudioRecord and takes transient exclusive audio focus. A
 * daemon thread then reads PCM chunks and posts them to the event sink on the main thread. Stop,
 * cancel, a cancelled stream, focus loss and a read error all tear down through stopRecording. A
 * focus generation counter, bumped on every request and every stop, lets stale focus callbacks see
 * that their session is gone.
 */
package app.audio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.lordalor.cusa.MainActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import eventstream.EventChannel;
import messaging.EventSink;
import messaging.MethodCallHandler;
import messaging.StreamHandler;
import messaging.BinaryMessenger;
import methodcall.MethodCall;
import methodcall.MethodChannel;
import reply.ResultCallback;

/**
 * Microphone capture bridge: a method channel starts and stops recording and an
 * event channel streams the captured PCM audio.
 */
public final class SpeechCapture implements MethodCallHandler, StreamHandler {
    /**
     * Capture rate in Hz; at 16-bit mono this is 32000 bytes per second.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Floor for the recorder buffer and the fixed read size: 5120 bytes of 16-bit mono at 16 kHz
     * is 2560 samples, or 160 ms.
     */
    private static final int MIN_BUFFER_BYTES = 5_120;
    private static final int AUDIO_PERMISSION_REQUEST = 7_102;

    public final Activity activity;
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    public final Handler mainHandler;
    /**
     * Written on the main thread and read by the capture thread, so it is atomic; the read loop
     * stops once it is false.
     */
    public final AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Volatile because the capture thread compares its own recorder with this field to detect that
     * it has been replaced or stopped.
     */
    public volatile AudioRecord recorder;
    public Thread captureThread;

    public final AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Incremented by each focus request and each stop; a focus callback carries the value from its
     * own request and is ignored once the two differ.
     */
    public int focusGeneration;

    public EventSink sink;
    public ResultCallback pendingResult;
    /**
     * True while a permission prompt is outstanding; a second start during that time fails with
     * MIC_PERMISSION_BUSY.
     */
    public boolean permissionPending;

    public SpeechCapture(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        methodChannel = new MethodChannel(messenger, "com.drasanix.health/speech_capture");
        eventChannel = new EventChannel(messenger, "com.drasanix.health/speech_audio");
        mainHandler = new Handler(Looper.getMainLooper());
        audioManager = activity.getSystemService(AudioManager.class);
        methodChannel.setMethodCallHandler(this);
        eventChannel.setStreamHandler(this);
    }

    @Override
    public final void onMethodCall(@NonNull MethodCall call, @NonNull ResultCallback result) {
        switch (call.method) {
            case "available":
                result.success(true);
                return;
            case "start":
                if (recording.get()) {
                    result.success(true);
                    return;
                }
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                    if (permissionPending) {
                        result.error("MIC_PERMISSION_BUSY", null,
                            "Microphone permission request is already active");
                        return;
                    }
                    // The result is parked in pendingResult; stop, cancel or a cancelled stream
                    // answer it with MIC_CANCELLED.
                    pendingResult = result;
                    permissionPending = true;
                    activity.requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST
                    );
                    return;
                }
                startRecording(result);
                return;
            case "stop":
            case "cancel":
                // Any parked permission request is failed first and the recorder is then torn
                // down; stop and cancel behave identically.
                cancelPending();
                stopRecording();
                result.success(null);
                return;
            default:
                result.notImplemented();
                return;
        }
    }

    public final void cancelPending() {
        // The field is cleared before answering so the same result is never answered twice.
        final ResultCallback result = pendingResult;
        pendingResult = null;
        if (result != null) {
            result.error("MIC_CANCELLED", null, "Capture cancelled");
        }
    }

    public final void requestAudioFocus() {
        // The listener captures this new generation, so callbacks from earlier requests no longer
        // match after this point.
        final int generation = ++focusGeneration;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the request-object form is used and stored so stopRecording can abandon
            // it; older versions register the listener with the stream-type overload.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setOnAudioFocusChangeListener(new AudioFocusListener(generation, this, 0))
                .build();
            if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // A refused focus request is only logged, and recording still proceeds.
                Log.w("SpeechCapture", "Microphone audio focus was not granted");
            }
            return;
        }

        focusListener = new AudioFocusListener(generation, this, 0);
        if (audioManager.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
        ) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w("SpeechCapture", "Microphone audio focus was not granted");
        }
    }

    public final void handleFocusChange(int change, int generation) {
        if (change != AudioManager.AUDIOFOCUS_LOSS
            && change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
            && change != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            return;
        }
        if (!recording.get()) return;
        // The teardown is posted to the main thread and rechecks the generation there, because a
        // stop or a new start may happen between the callback and the posted run.
        mainHandler.post(() -> {
            if (generation != focusGeneration || !recording.get()) return;
            stopRecording();
            final EventSink current = sink;
            // The stream is told why recording ended through the string event focus:loss.
            if (current != null) current.success("focus:loss");
        });
    }

    public final void startRecording(ResultCallback result) {
        // Refuse a request with no sink rather than opening the microphone and
        // streaming into a void.
        if (sink == null) {
            result.error("MIC_STREAM", null, "Audio stream is not listening");
            return;
        }
        try {
            final int minimum = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            );
            // If the platform minimum were 1280 bytes the buffer would be 5120, while a larger
            // minimum is used as it is.
            final int bufferSize = Math.max(minimum, MIN_BUFFER_BYTES);
            final AudioFormat audioFormat = new AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
            final AudioRecord nextRecorder = new AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(audioFormat)
                .setBufferSizeInBytes(bufferSize)
                .build();
            recorder = nextRecorder;
            // An uninitialized recorder throws into the catch below, whose stopRecording releases
            // it because it is already stored in recorder.
            if (nextRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Microphone could not be initialized");
            }
            // Claim audio focus before recording starts.
            requestAudioFocus();
            nextRecorder.startRecording();
            recorder = nextRecorder;
            // recording becomes true only after the recorder has started, so the capture thread
            // started next sees a live recorder.
            recording.set(true);
            final Thread nextThread = new Thread(() -> streamRecording(nextRecorder),
                "example-speech-capture");
            nextThread.setDaemon(true);
            nextThread.start();
            captureThread = nextThread;
            result.success(true);
        } catch (Exception failure) {
            // A failure at any step releases whatever was created and drops focus before MIC_START
            // is reported.
            stopRecording();
            final String message = failure.getMessage();
            result.error("MIC_START", null, message != null ? message : "Unable to start microphone");
        }
    }

    /**
     * Runs on the capture thread. Each chunk is copied because the buffer is reused, and posted to
     * the main thread, where Flutter takes events. A read of zero simply loops again.
     */
    private void streamRecording(AudioRecord audioRecord) {
        final byte[] buffer = new byte[MIN_BUFFER_BYTES];
        // The loop also ends when the recorder field is cleared or replaced, not only when
        // recording turns false.
        while (recording.get() && audioRecord == recorder) {
            final int read = audioRecord.read(buffer, 0, buffer.length);
            if (read > 0) {
                final byte[] chunk = Arrays.copyOf(buffer, read);
                mainHandler.post(() -> {
                    final EventSink current = sink;
                    if (current != null) {
                        current.success(chunk);
                    }
                });
            } else if (read < 0) {
                // A negative read is a recorder error; teardown runs on the main thread, and only
                // while this recorder is still the current one (a stopped one's last read fails too).
                mainHandler.post(() -> { if (audioRecord == recorder) stopRecording(); });
                return;
            }
        }
    }

    public final void stopRecording() {
        // Bumping the generation first invalidates any focus callback already posted for this
        // session.
        focusGeneration += 1;
        recording.set(false);
        // The field is swapped to null before stopping so the capture thread sees the change and
        // leaves its loop.
        final AudioRecord current = recorder;
        recorder = null;
        if (current != null) {
            try {
                current.stop();
            } catch (IllegalStateException ignored) {
                // The recorder may already be stopped.
            }
        }
        if (current != null) current.release();
        if (captureThread != null) captureThread.interrupt();
        captureThread = null;
        // Focus is abandoned in whichever form requestAudioFocus used, and both fields are cleared
        // so a later stop does nothing more.
        if (focusRequest != null) {
            Api26.abandonFocusRequest(audioManager, focusRequest);
        }
        focusRequest = null;
        if (focusListener != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        focusListener = null;
    }

    @Override
    public final void onListen(Object arguments, EventSink events) {
        sink = events;
    }

    @Override
    public final void onCancel() {
        // Clearing the sink first keeps chunks that are already posted from being delivered while
        // the recorder is torn down.
        sink = null;
        cancelPending();
        stopRecording();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private static final class Api26 {
        private static void abandonFocusRequest(
            @NonNull AudioManager audioManager, @NonNull AudioFocusRequest request
        ) {
            audioManager.abandonAudioFocusRequest(request);
        }
    }
}
