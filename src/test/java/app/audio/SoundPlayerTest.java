/*
 * Drives SoundPlayer over its state_sounds method channel with the calls the Dart side sends, and
 * checks the replies, the player objects and the calls sent back to Dart. Robolectric shadows
 * stand in for MediaPlayer, SoundPool, audio focus, the noisy-output broadcast and the media
 * session. Every test starts from the setup below, where each source lasts a minute and
 * SLOW_STREAM is slow to prepare. The tests move the clock with advance and check timed behaviour
 * such as the course timer and the stream-prepare timeout.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import messaging.BinaryMessenger;
import methodcall.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTestBase;

/** The state_sounds channel, driven as the Dart side drives it. */
public class SoundPlayerTest extends AppTestBase {
    static final String CHANNEL = "com.drasanix.health/state_sounds";
    static final String RATTLE = "assets/sounds/sign_rattle.wav";
    static final String CHIME = "assets/sounds/practice/end-chime.wav";
    /**
     * Prepares in 120 s, past the 30 s prepare timeout, so a play of this URL can only end in an
     * error.
     */
    static final String SLOW_STREAM = "https://example.org/slow.mp3";

    SoundPlayer player;

    @Before
    public void sounds() {
        // Every sound lasts a minute and prepares at once; the slow stream never prepares in time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000,
                source.equals(DataSource.toDataSource(SLOW_STREAM)) ? 120_000 : 0));
        // The start registers the player on its channel; the test reads its players from there.
        player = (SoundPlayer) ((Map<?, ?>) ReflectionHelpers.getField(messenger, "methodHandlers")).get(CHANNEL);
    }

    @After
    public void reset() {
        // Clears the media info provider so the next test does not inherit this test's durations.
        ShadowMediaPlayer.resetStaticState();
    }

    @Test
    public void playStartsACourseThatPositionPausesResumesSeeksAndStopsControl() {
        // With a 3,600 s timeline and an 1,800 s timer, the status reports 1,800,000 ms for both
        // position and remaining, so position plus remaining equals the timeline.
        assertEquals("success null", sound("play", course(1800)).toString());
        assertTrue(player.mainPlayer.isPlaying());
        assertTrue(player.backgroundPlayer.isPlaying());
        // The background layer takes backgroundVolume 0.4 from course.
        assertEquals(0.4f, shadowOf(player.backgroundPlayer).getLeftVolume(), 0.001);
        Map<?, ?> status = (Map<?, ?>) sound("position", null).value;
        assertEquals(map("trackId", "t1", "positionMs", 1_800_000L, "remainingMs", 1_800_000L, "playedMs", 0L, "playing", true), status);

        assertEquals("success null", sound("pause", null).toString());
        assertFalse(player.mainPlayer.isPlaying() || player.backgroundPlayer.isPlaying());
        assertEquals(false, ((Map<?, ?>) sound("position", null).value).get("playing"));
        assertEquals("success null", sound("resume", null).toString());
        assertTrue(player.mainPlayer.isPlaying() && player.backgroundPlayer.isPlaying());

        // 200 s into a 3,600 s course: the one-minute file seeks to 20 s and 3,400 s remain.
        assertEquals("success null", sound("seek", map("positionMs", 200_000)).toString());
        assertEquals(20_000, player.mainPlayer.getCurrentPosition());
        assertEquals(3_400_000L, ((Map<?, ?>) sound("position", null).value).get("remainingMs"));
        sound("setVolume", map("volume", 0.5));
        assertEquals(0.5f, shadowOf(player.mainPlayer).getLeftVolume(), 0.001);
        // A background volume of 2.0 arrives at the player as 1.0.
        sound("setBackgroundVolume", map("volume", 2.0));
        assertEquals(1f, shadowOf(player.backgroundPlayer).getLeftVolume(), 0.001);

        assertEquals("success null", sound("stop", null).toString());
        assertNull(player.mainPlayer);
        assertNull(player.backgroundPlayer);
        // Once stopped, position answers success with null rather than a status map.
        assertEquals("success null", sound("position", null).toString());
    }

    @Test
    public void theTimerPublishesThePositionEverySecondAndEndsTheCourse() {
        // A three-second timer: after one second a single position call reports 2,000 ms left.
        sound("play", course(3));
        int before = messenger.dartCalls.size();
        advance(1000);
        assertEquals(before + 1, messenger.dartCalls.size());
        assertEquals(2_000L, ((Map<?, ?>) lastDartCall("position").arguments).get("remainingMs"));

        // Two more seconds run the timer out, so the players are released and "completed" goes out
        // with shouldResume false. The 5 s advance that follows proves the timer publishes nothing
        // more.
        advance(2000);
        assertNull(player.mainPlayer);
        assertEquals(map("name", "completed", "shouldResume", false), lastDartCall("event").arguments);
        int after = messenger.dartCalls.size();
        advance(5000);
        assertEquals(after, messenger.dartCalls.size());
    }

    @Test
    public void aSeamlessLoopHandsOverToTheQueuedPlayer() {
        Map<String, Object> arguments = course(1800);
        arguments.put("seamlessLoop", true);
        sound("play", arguments);
        // With seamlessLoop, a second player for the main layer is already preparing and armed as
        // the next one, and the background layer has its own.
        MediaPlayer queued = player.layer.preparing;
        assertTrue(player.layer.nextArmed);
        assertNotNull(player.backgroundLayer.preparing);

        // Completing the current player hands over to the queued one, which becomes mainPlayer and
        // the layer's playing player, and a fresh one is queued behind it.
        shadowOf(player.mainPlayer).invokeCompletionListener();
        assertEquals(queued, player.mainPlayer);
        assertEquals(queued, player.layer.playing);
        assertNotNull(player.layer.preparing);
    }

    @Test
    public void playEffectPlaysTheChimeThroughSoundPoolOnceLoaded() {
        // Robolectric's SoundPool does not load from a file descriptor, so the test loads the
        // chime by path through the shadow and reports it loaded, as the platform would.
        ShadowSoundPool pool = shadowOf(player.soundPool);
        String path = new File("src/main/assets/flutter_assets", CHIME).getPath();
        assertEquals("success null", sound("playEffect", map("asset", CHIME)).toString());
        // Before the chime is loaded, playEffect still answers success but nothing plays.
        assertFalse(pool.wasPathPlayed(path));

        player.chimeSoundId = player.soundPool.load(path, 1);
        pool.notifyPathLoaded(path, true);
        // The volume reaches the pool unchanged, while the requested rate of 2.0 arrives as 1.25.
        assertEquals("success null", sound("playEffect", map("asset", CHIME, "volume", 0.6, "rate", 2.0)).toString());
        ShadowSoundPool.Playback playback = pool.getPathPlaybacks(path).get(0);
        assertEquals(0.6f, playback.leftVolume, 0.001);
        assertEquals(1.25f, playback.rate, 0.001);
        assertEquals("success null", sound("stopEffects", null).toString());
    }

    @Test
    public void focusLossNoisyOutputAndSessionControlsActOnTheCourse() {
        sound("play", course(1800));
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // A transient loss pauses and tells Dart to resume later, and regaining focus resumes by
        // itself.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.mainPlayer.isPlaying());
        assertEquals(map("name", "focusLost", "shouldResume", true), lastDartCall("event").arguments);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.mainPlayer.isPlaying());
        // A permanent loss sends shouldResume false, and a later gain does not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(map("name", "focusLost", "shouldResume", false), lastDartCall("event").arguments);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.mainPlayer.isPlaying());

        session("dispatchPlay");
        assertTrue(player.mainPlayer.isPlaying());
        // The noisy-output broadcast pauses the course as "routeLost". idle lets the receiver run
        // first.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(player.mainPlayer.isPlaying());
        assertEquals(map("name", "routeLost", "shouldResume", false), lastDartCall("event").arguments);

        session("dispatchPlay");
        long position = player.getPositionMs();
        // The session's next action skips 15 s forward in the course.
        session("dispatchNext");
        assertEquals(position + 15_000, player.getPositionMs());
        session("dispatchPause");
        assertFalse(player.mainPlayer.isPlaying());
        // Focus lost for good is asked for again before the course resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // With focus lost for good, resume asks for focus again, and a refused request fails with
        // SOUND_START.
        assertEquals("SOUND_START", sound("resume", null).errorCode);
    }

    @Test
    public void argumentStreamAndStateErrorsAnswerWithTheirCodes() throws Exception {
        // A path that does not exist fails as SOUND_MISSING, before any argument checks below.
        assertEquals("SOUND_MISSING", sound("play", map("file", "/no/such/sound.wav", "volume", 0.5)).errorCode);
        // A plain http URL is refused as an argument error, while the https streams below are
        // accepted.
        assertEquals("SOUND_ARGUMENTS", sound("play", map("url", "http://example.org/a.mp3", "volume", 0.5)).errorCode);
        // The same asset with a volume plays later in this test, so the missing volume is what is
        // refused here.
        assertEquals("SOUND_ARGUMENTS", sound("play", map("asset", RATTLE)).errorCode);
        assertEquals("SOUND_ARGUMENTS", sound("play", map("volume", 0.5)).errorCode);
        assertEquals("SOUND_ARGUMENTS", sound("seek", map("positionMs", 0)).errorCode);
        assertEquals("SOUND_ARGUMENTS", sound("setVolume", map()).errorCode);
        assertEquals("Nothing to resume", sound("resume", null).errorDetails);
        assertTrue(sound("shuffle", null).notImplemented);
        assertEquals(false, sound("practiceCallActive", null).value);

        // A stream plays once prepared; one that does not prepare in 30 s, or is replaced, fails.
        assertEquals("success null", sound("play", map("url", "https://example.org/rain.mp3", "volume", 0.5)).toString());
        assertTrue(player.mainPlayer.isPlaying());
        // The reply stays open until the prepare timeout fires at exactly 30 s.
        BinaryMessenger.Reply slow = sound("play", map("url", SLOW_STREAM, "volume", 0.5));
        advance(29_000);
        assertFalse(slow.done);
        advance(1_000);
        assertEquals("SOUND_STREAM", slow.errorCode);
        // Starting another sound while this stream is still preparing fails its reply with
        // "Playback was replaced".
        BinaryMessenger.Reply replaced = sound("play", map("url", SLOW_STREAM, "volume", 0.5));
        sound("play", map("asset", RATTLE, "volume", 0.5));
        assertEquals("Playback was replaced", replaced.errorDetails);

        // A file that exists on disk is accepted, unlike the missing path at the start. The shadow
        // supplies its media info whatever it holds.
        File file = File.createTempFile("sound", ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[44]);
        }
        assertEquals("success null", sound("play", map("file", file.getAbsolutePath(), "volume", 0.5)).toString());
        sound("stop", null);
        // A refused focus request makes a new play fail with SOUND_START as well.
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals("SOUND_START", sound("play", map("asset", RATTLE, "volume", 0.5)).errorCode);
    }

    void session(String dispatch) {
        // Invokes the session's dispatch method by reflection with no remote user. It then idles
        // so the callback it posts runs before the caller's checks.
        ReflectionHelpers.callInstanceMethod(player.mediaSession, dispatch,
                ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, null));
        idle();
    }

    BinaryMessenger.Reply sound(String method, Object arguments) {
        return call(CHANNEL, method, arguments);
    }

    /** The last native-to-Dart call, which must be the named one. */
    MethodCall lastDartCall(String method) {
        // dartCalls holds entries whose value is the MethodCall, and the newest is last.
        MethodCall call = messenger.dartCalls.get(messenger.dartCalls.size() - 1).getValue();
        assertEquals(method, call.method);
        return call;
    }

    /**
     * Every course uses a 3,600 s timeline with RATTLE as the main asset and CHIME as the
     * background. Only the timer length varies between tests.
     */
    static Map<String, Object> course(int timerSeconds) {
        return map("asset", RATTLE, "volume", 0.8, "backgroundAsset", CHIME, "backgroundVolume", 0.4,
                "timelineSeconds", 3600, "trackId", "t1", "title", "Rain", "timerSeconds", timerSeconds);
    }
}
