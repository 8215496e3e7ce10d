package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import messaging.BinaryMessenger;
import reply.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The speech_capture channel and its speech_audio stream, driven as the Dart side drives them. */
@RunWith(RobolectricTestRunner.class)
public class SpeechCaptureTest {
    static final String CHANNEL = "com.drasanix.health/speech_capture";
    static final String AUDIO = "com.drasanix.health/speech_audio";

    Activity activity;
    BinaryMessenger messenger;
    SpeechCapture capture;
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    /** The microphone: 12,000 bytes of PCM, then silence that reads as nothing. */
    final byte[] pcm = new byte[12_000];
    int served;

    @Before
    public void start() {
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int count = Math.min(size, pcm.length - served);
                System.arraycopy(pcm, served, data, offset, count);
                served += count;
                if (count == 0) Thread.yield();
                return count;
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        messenger = new BinaryMessenger();
        capture = new SpeechCapture(activity, messenger);
    }

    @After
    public void reset() {
        capture.stopRecording();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startStreamsTheMicrophonePcmAndStopEndsIt() throws InterruptedException {
        assertEquals(true, call("available").value);
        grant();
        messenger.listen(AUDIO, null, events::add);
        assertEquals(true, call("start").value);
        assertEquals(16_000, capture.recorder.getSampleRate());
        assertEquals(1, capture.recorder.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, capture.recorder.getAudioFormat());
        assertArrayEquals(pcm, received(pcm.length));
        assertEquals(true, call("start").value);

        assertEquals("success null", call("stop").toString());
        assertFalse(capture.recording.get());
        assertNull(capture.recorder);
    }

    @Test
    public void withoutPermissionStartPromptsOnceAndTheHeldStartIsAnsweredLater() {
        messenger.listen(AUDIO, null, events::add);
        BinaryMessenger.Reply held = call("start");
        assertFalse(held.done);
        assertEquals(7102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("MIC_PERMISSION_BUSY", call("start").errorCode);
        assertEquals("success null", call("cancel").toString());
        assertEquals("MIC_CANCELLED", held.errorCode);

        // The prompt's answer reaches the activity's 7102 arm, which clears the flag, takes the
        // held start and, on a grant, starts with it.
        capture.permissionPending = false;
        held = call("start");
        ResultCallback pending = capture.pendingResult;
        capture.permissionPending = false;
        capture.pendingResult = null;
        grant();
        capture.startRecording(pending);
        assertEquals(true, held.value);
        assertTrue(capture.recording.get());
    }

    @Test
    public void startWithoutAListenerAnswersMicStream() {
        grant();
        assertEquals("MIC_STREAM", call("start").errorCode);
        assertFalse(capture.recording.get());
    }

    @Test
    public void focusLossAndStreamCancelStopTheCapture() {
        grant();
        messenger.listen(AUDIO, null, events::add);
        call("start");
        shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertFalse(capture.recording.get());
        assertEquals("focus:loss", events.get(events.size() - 1));

        call("start");
        assertTrue(capture.recording.get());
        messenger.cancel(AUDIO);
        assertFalse(capture.recording.get());
        assertNull(capture.sink);
    }

    private byte[] received(int bytes) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long until = System.currentTimeMillis() + 5000;
        while (out.size() < bytes && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            synchronized (events) {
                for (Object event : events) out.write((byte[]) event, 0, ((byte[]) event).length);
                events.clear();
            }
        }
        return out.toByteArray();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private BinaryMessenger.Reply call(String method) {
        BinaryMessenger.Reply reply = messenger.send(CHANNEL, method, null);
        idle();
        return reply;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
