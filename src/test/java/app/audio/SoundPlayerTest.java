package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import messaging.BinaryMessenger;
import methodcall.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The state_sounds channel, driven as the Dart side drives it. */
@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    static final String CHANNEL = "com.drasanix.health/state_sounds";
    static final String RATTLE = "assets/sounds/sign_rattle.wav";
    static final String CHIME = "assets/sounds/practice/end-chime.wav";
    static final String STREAM = "https://example.org/rain.mp3";
    static final String SLOW_STREAM = "https://example.org/slow.mp3";

    Activity activity;
    BinaryMessenger messenger;
    SoundPlayer player;

    @Before
    public void start() {
        // Every sound lasts a minute and prepares at once; the slow stream never prepares in time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000,
                source.equals(DataSource.toDataSource(SLOW_STREAM)) ? 120_000 : 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        messenger = new BinaryMessenger();
        player = new SoundPlayer(activity, messenger);
    }

    @After
    public void reset() {
        ShadowMediaPlayer.resetStaticState();
    }

    @Test
    public void playStartsACourseAndPositionReportsIt() {
        BinaryMessenger.Reply reply = call("play", course(RATTLE, 1800));
        assertEquals("success null", reply.toString());
        assertTrue(player.mainPlayer.isPlaying());
        assertTrue(player.backgroundPlayer.isPlaying());
        assertEquals(0.4f, shadowOf(player.backgroundPlayer).getLeftVolume(), 0.001);
        Map<?, ?> status = (Map<?, ?>) call("position", null).value;
        assertEquals("t1", status.get("trackId"));
        assertEquals(true, status.get("playing"));
        assertEquals(1_800_000L, status.get("remainingMs"));
        assertEquals(1_800_000L, status.get("positionMs"));
        assertEquals("position", lastDartCall().method);
    }

    @Test
    public void pauseResumeSeekVolumesAndStopChangeThePlayers() {
        call("play", course(RATTLE, 1800));
        assertEquals("success null", call("pause", null).toString());
        assertFalse(player.mainPlayer.isPlaying());
        assertFalse(player.backgroundPlayer.isPlaying());
        assertEquals(false, ((Map<?, ?>) call("position", null).value).get("playing"));
        assertEquals("success null", call("resume", null).toString());
        assertTrue(player.mainPlayer.isPlaying());
        assertTrue(player.backgroundPlayer.isPlaying());

        // 200 s into a 3,600 s course: the one-minute file seeks to 20 s and 3,400 s remain.
        assertEquals("success null", call("seek", map("positionMs", 200_000)).toString());
        assertEquals(20_000, player.mainPlayer.getCurrentPosition());
        assertEquals(3_400_000L, ((Map<?, ?>) call("position", null).value).get("remainingMs"));

        call("setVolume", map("volume", 0.5));
        assertEquals(0.5f, shadowOf(player.mainPlayer).getLeftVolume(), 0.001);
        call("setBackgroundVolume", map("volume", 2.0));
        assertEquals(1f, shadowOf(player.backgroundPlayer).getLeftVolume(), 0.001);

        assertEquals("success null", call("stop", null).toString());
        assertNull(player.mainPlayer);
        assertNull(player.backgroundPlayer);
        assertEquals("success null", call("position", null).toString());
    }

    @Test
    public void aPlayingCoursePublishesItsPositionEverySecondUntilTheTimerEndsIt() {
        call("play", course(RATTLE, 3));
        int before = messenger.dartCalls.size();
        advance(1000);
        assertEquals("position", lastDartCall().method);
        assertEquals(2_000L, ((Map<?, ?>) lastDartCall().arguments).get("remainingMs"));
        assertEquals(before + 1, messenger.dartCalls.size());

        advance(2000);
        assertNull(player.mainPlayer);
        MethodCall event = lastDartCall();
        assertEquals("event", event.method);
        assertEquals(map("name", "completed", "shouldResume", false), event.arguments);
        int after = messenger.dartCalls.size();
        advance(5000);
        assertEquals(after, messenger.dartCalls.size());
    }

    @Test
    public void aSeamlessLoopHandsOverToTheQueuedPlayer() {
        Map<String, Object> arguments = course(RATTLE, 1800);
        arguments.put("seamlessLoop", true);
        call("play", arguments);
        MediaPlayer first = player.mainPlayer;
        MediaPlayer queued = player.layer.preparing;
        assertTrue(player.layer.nextArmed);
        assertNotNull(player.backgroundLayer.preparing);

        shadowOf(first).invokeCompletionListener();
        assertEquals(queued, player.mainPlayer);
        assertEquals(queued, player.layer.playing);
        assertNotNull(player.layer.preparing);
    }

    @Test
    public void aStreamStartsWhenPreparedAndFailsAfterThirtySeconds() {
        assertEquals("success null", call("play", map("url", STREAM, "volume", 0.5)).toString());
        assertTrue(player.mainPlayer.isPlaying());

        BinaryMessenger.Reply slow = call("play", map("url", SLOW_STREAM, "volume", 0.5));
        assertFalse(slow.done);
        advance(29_000);
        assertFalse(slow.done);
        advance(1_000);
        assertEquals("SOUND_STREAM", slow.errorCode);
        assertNull(player.pendingStream);

        BinaryMessenger.Reply replaced = call("play", map("url", SLOW_STREAM, "volume", 0.5));
        call("play", map("asset", RATTLE, "volume", 0.5));
        assertEquals("SOUND_STREAM", replaced.errorCode);
        assertEquals("Playback was replaced", replaced.errorDetails);
    }

    @Test
    public void playEffectPlaysTheChimeThroughSoundPoolOnceLoaded() {
        // Robolectric's SoundPool does not load from a file descriptor, so the test loads the
        // chime by path through the shadow and reports it loaded, as the platform would.
        ShadowSoundPool pool = shadowOf(player.soundPool);
        String path = new File("src/main/assets/flutter_assets", CHIME).getPath();
        assertEquals("success null", call("playEffect", map("asset", CHIME)).toString());
        assertFalse(pool.wasPathPlayed(path));

        player.chimeSoundId = player.soundPool.load(path, 1);
        pool.notifyPathLoaded(path, true);
        assertTrue(player.chimeLoaded);
        assertEquals("success null", call("playEffect", map("asset", CHIME, "volume", 0.6, "rate", 2.0)).toString());
        ShadowSoundPool.Playback playback = pool.getPathPlaybacks(path).get(0);
        assertEquals(0.6f, playback.leftVolume, 0.001);
        assertEquals(1.25f, playback.rate, 0.001);
        assertEquals("success null", call("stopEffects", null).toString());
    }

    @Test
    public void focusLossNoisyOutputAndSessionControlsActOnTheCourse() {
        call("play", course(RATTLE, 1800));
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.mainPlayer.isPlaying());
        assertEquals(map("name", "focusLost", "shouldResume", true), lastDartCall().arguments);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.mainPlayer.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(map("name", "focusLost", "shouldResume", false), lastDartCall().arguments);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.mainPlayer.isPlaying());

        session("dispatchPlay");
        assertTrue(player.mainPlayer.isPlaying());
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(player.mainPlayer.isPlaying());
        assertEquals(map("name", "routeLost", "shouldResume", false), lastDartCall().arguments);

        session("dispatchPlay");
        long position = player.getPositionMs();
        session("dispatchNext");
        assertEquals(position + 15_000, player.getPositionMs());
        session("dispatchPause");
        assertFalse(player.mainPlayer.isPlaying());
    }

    @Test
    public void argumentAndStateErrorsAnswerWithTheirCodes() throws Exception {
        assertEquals("SOUND_MISSING", call("play", map("file", "/no/such/sound.wav", "volume", 0.5)).errorCode);
        assertEquals("SOUND_ARGUMENTS", call("play", map("url", "http://example.org/a.mp3", "volume", 0.5)).errorCode);
        assertEquals("SOUND_ARGUMENTS", call("play", map("asset", RATTLE)).errorCode);
        assertEquals("SOUND_ARGUMENTS", call("play", map("volume", 0.5)).errorCode);
        assertEquals("SOUND_ARGUMENTS", call("seek", map("positionMs", 0)).errorCode);
        assertEquals("SOUND_ARGUMENTS", call("setVolume", map()).errorCode);
        assertEquals("Nothing to resume", call("resume", null).errorDetails);
        assertTrue(call("shuffle", null).notImplemented);
        assertEquals(false, call("practiceCallActive", null).value);

        File file = File.createTempFile("sound", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[44]);
        }
        assertEquals("success null", call("play", map("file", file.getAbsolutePath(), "volume", 0.5)).toString());
        call("stop", null);
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("SOUND_START", call("play", map("asset", RATTLE, "volume", 0.5)).errorCode);
    }

    private void session(String dispatch) {
        ReflectionHelpers.callInstanceMethod(player.mediaSession, dispatch,
                ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, null));
        idle();
    }

    private BinaryMessenger.Reply call(String method, Object arguments) {
        BinaryMessenger.Reply reply = messenger.send(CHANNEL, method, arguments);
        idle();
        return reply;
    }

    private MethodCall lastDartCall() {
        return messenger.dartCalls.get(messenger.dartCalls.size() - 1).getValue();
    }

    private static Map<String, Object> course(String asset, int timerSeconds) {
        return map("asset", asset, "volume", 0.8, "backgroundAsset", CHIME, "backgroundVolume", 0.4,
                "timelineSeconds", 3600, "trackId", "t1", "title", "Rain", "timerSeconds", timerSeconds);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
