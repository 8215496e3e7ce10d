/*
 * Plays one main sound, from a local file, a bundled asset or an https stream, with an optional
 * background sound, plus short one-shot effects, all driven by method calls received on a channel.
 * onMethodCall dispatches each request; play resets earlier state, stores the course length and
 * countdown, builds a player and prepares it asynchronously, keeping the caller's reply in
 * pendingResult or pendingStream until a listener or stop answers it. The countdown (timerMs,
 * startedAtMs) and listened time (playedMs, resumedAtMs) are shared by the timing methods, and
 * updatePlaybackState pushes them to the media session and back over the channel. Audio focus must
 * be granted before any player starts, and stop must run to release players, answer waiting
 * replies, unregister the noisy receiver and give up focus.
 */
package app.audio;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import runners.TargetTask;
import runners.ValueTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import engine.FlutterInjector;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import messaging.BinaryMessenger;
import messaging.MethodCallHandler;
import methodcall.MethodCall;
import methodcall.MethodChannel;
import reply.ResultCallback;

public final class SoundPlayer implements MethodCallHandler {
    /**
     * Main sound player; while a course is loaded, timeline and seek logic act only when it is
     * non-null.
     */
    public MediaPlayer mainPlayer;
    public MediaPlayer backgroundPlayer;
    /**
     * Layered player slot for the main sound; when set, setVolume changes its current and
     * preparing players instead of mainPlayer.
     */
    public PlayerSlot layer;
    public PlayerSlot backgroundLayer;
    /** Stream player that is still preparing, paired with the result waiting for it. */
    public Pair pendingStream;
    /** Remaining course time; counts down while the timer is running. */
    public Long timerMs;
    /** When the countdown was last resumed, or null while it is paused. */
    public Long startedAtMs;
    /**
     * Course length in seconds; non-null only while a course with a timeline is loaded, and it
     * gates seeking, media session updates and track status.
     */
    public Integer timelineSeconds;
    public String trackId;
    /**
     * Last state passed to updatePlaybackState; seekTo uses it to decide whether to restart the
     * countdown.
     */
    public boolean playing;
    /**
     * Listening time from finished runs; the run in progress is added from resumedAtMs when
     * reported.
     */
    public long playedMs;
    public Long resumedAtMs;
    /**
     * Reply of a local-file or asset play request that waits for its player to be prepared;
     * answered exactly once by resolvePending.
     */
    public ResultCallback pendingResult;
    /**
     * Built once on API 26 and later and reused, so stop can abandon focus with the same request
     * object.
     */
    public AudioFocusRequest focusRequest;
    public boolean hasAudioFocus;
    /**
     * Guards against registering the noisy receiver twice or unregistering it when it is not
     * registered.
     */
    public boolean noisyReceiverRegistered;
    public final Context context;
    public final MethodChannel channel;
    public final AudioManager audioManager;
    public final AudioAttributes audioAttributes;
    /**
     * Main-looper handler; the countdown tick, progress task, stream timeout and media session
     * callbacks all run through it.
     */
    public final Handler handler;
    public final TargetTask tickRunnable;
    public final MediaSession mediaSession;
    public final ProgressTask progressUpdate;
    public final SoundPool soundPool;
    public final PlaybackFocusListener focusListener;
    public final NoisyReceiver noisyReceiver;
    /**
     * Sound pool id of the rattle effect, or 0 when its asset could not be opened; playEffect
     * skips a zero id.
     */
    public final int rattleSoundId;
    public boolean rattleLoaded;
    public int chimeSoundId;
    public boolean chimeLoaded;

    /**
     * Wires the channel, media session and sound pool to this instance and starts loading both
     * effect sounds. Sound pool loading finishes asynchronously, so the loaded flags stay false
     * here; playEffect plays an effect only when its flag is true and its id is nonzero.
     */
    public SoundPlayer(Context context, BinaryMessenger messenger) {
        this.context = context;
        channel = new MethodChannel(messenger, "com.drasanix.health/state_sounds");
        audioManager = context.getSystemService(AudioManager.class);
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        handler = new Handler(Looper.getMainLooper());
        tickRunnable = new TargetTask(15, this);
        mediaSession = new MediaSession(context, "Lumo sleep");
        progressUpdate = new ProgressTask(6, this);
        soundPool = new SoundPool.Builder().setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
        focusListener = new PlaybackFocusListener(1, this);
        noisyReceiver = new NoisyReceiver(2, this);
        // Media buttons and transport controls reach the callback on the main handler, so they run
        // on the same thread as channel calls.
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCallback(this), handler);
        channel.setMethodCallHandler(this);
        soundPool.setOnLoadCompleteListener(new LoadCompleteListener(this));
        int rattleId;
        // The asset path is mapped to its bundled lookup key before opening; the descriptor is
        // closed by try-with-resources once load has read it.
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(
                FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/sounds/sign_rattle.wav"))) {
            rattleId = soundPool.load(descriptor, 1);
        } catch (IOException error) {
            // A missing asset leaves the id at 0, which playEffect treats as not playable.
            rattleId = 0;
            rattleLoaded = false;
        }
        rattleSoundId = rattleId;
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(
                FlutterInjector.instance().flutterLoader().getLookupKeyForAsset("assets/sounds/practice/end-chime.wav"))) {
            chimeSoundId = soundPool.load(descriptor, 1);
        } catch (IOException error) {
            chimeLoaded = false;
        }
    }

    /**
     * Starts or pauses the main and background players together, acting only while a course
     * timeline and main player exist. If focus is refused when starting, it returns without
     * touching players or playback state. Pausing calls pauseTimer first so the time run so far is
     * folded into timerMs before the players stop.
     */
    public static final void setPlaying(SoundPlayer soundPlayer, boolean value) {
        if (soundPlayer.timelineSeconds != null && soundPlayer.mainPlayer != null) {
            if (value) {
                if (!soundPlayer.requestAudioFocus()) {
                    return;
                }
                MediaPlayer mainPlayer = soundPlayer.mainPlayer;
                if (mainPlayer != null) {
                    mainPlayer.start();
                }
                MediaPlayer backgroundPlayer = soundPlayer.backgroundPlayer;
                if (backgroundPlayer != null) {
                    backgroundPlayer.start();
                }
                soundPlayer.scheduleTick();
            } else {
                soundPlayer.pauseTimer();
                MediaPlayer mainPlayer = soundPlayer.mainPlayer;
                if (mainPlayer != null) {
                    mainPlayer.pause();
                }
                MediaPlayer backgroundPlayer = soundPlayer.backgroundPlayer;
                if (backgroundPlayer != null) {
                    backgroundPlayer.pause();
                }
            }
            // Reached only when focus was granted or on pause, so the session state and listened
            // time follow what the players actually did.
            soundPlayer.updatePlaybackState(value);
        }
    }

    @Override
    public final void onMethodCall(MethodCall call, ResultCallback result) {
        String method = call.method;
        switch (method) {
            // A missing volume mutes the background; values are clamped, so 1.7 becomes 1.0 and
            // -0.2 becomes 0.0.
            case "setBackgroundVolume": {
                Double volumeArgument = (Double) call.argument("volume");
                float volume = (float) RangesKt.coerceIn(volumeArgument != null ? volumeArgument.doubleValue() : 0.0, 0.0, 1.0);
                MediaPlayer background = backgroundPlayer;
                if (background != null) {
                    background.setVolume(volume, volume);
                }
                // The background slot stores the volume and applies it to its playing player and
                // to any player still preparing, so a crossfade target starts at the same level.
                PlayerSlot currentBackgroundLayer = backgroundLayer;
                if (currentBackgroundLayer != null) {
                    currentBackgroundLayer.volume = volume;
                    currentBackgroundLayer.playing.setVolume(volume, volume);
                    MediaPlayer nextPlayer = currentBackgroundLayer.preparing;
                    if (nextPlayer != null) {
                        nextPlayer.setVolume(volume, volume);
                    }
                }
                result.success(null);
                return;
            }
            // Reports true while the device is in a call or in a communication mode such as a
            // voice chat.
            case "practiceCallActive": {
                result.success(audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                        || audioManager.getMode() == AudioManager.MODE_IN_CALL);
                return;
            }
            // Any failure here, including no main player or focus refused, stops everything and
            // releases it before the SOUND_START error is sent.
            case "resume": {
                try {
                    MediaPlayer sourcePlayer = mainPlayer;
                    if (sourcePlayer == null) {
                        throw new IllegalStateException("Nothing to resume");
                    }
                    if (!requestAudioFocus()) {
                        throw new IllegalStateException("Audio focus was not granted");
                    }
                    sourcePlayer.start();
                    MediaPlayer background = backgroundPlayer;
                    if (background != null) {
                        background.start();
                    }
                    scheduleTick();
                    updatePlaybackState(true);
                    result.success(null);
                } catch (Exception error) {
                    stop();
                    result.error("SOUND_START", null, error.getMessage());
                }
                return;
            }
            // The file argument wins over asset, and a url is checked before either, so a stream
            // request ignores both. loop defaults to true, and seamlessLoop is honoured only when
            // loop is true and the argument is exactly true.
            case "play": {
                String file = (String) call.argument("file");
                String soundFile = file != null ? file : (String) call.argument("asset");
                String streamUrl = (String) call.argument("url");
                Double volume = (Double) call.argument("volume");
                String backgroundSoundFile = (String) call.argument("backgroundAsset");
                Boolean loopArgument = (Boolean) call.argument("loop");
                boolean loop = loopArgument != null ? loopArgument : true;
                boolean seamlessLoop = loop && Intrinsics.areEqual(call.argument("seamlessLoop"), Boolean.TRUE);
                Double backgroundVolumeArgument = (Double) call.argument("backgroundVolume");
                float backgroundVolume = (float) RangesKt.coerceIn(
                        backgroundVolumeArgument != null ? backgroundVolumeArgument.doubleValue() : 0.0, 0.0, 1.0);
                // Volume is required for every kind of playback, streams included, and is checked
                // before any earlier playback is disturbed.
                if (volume == null) {
                    result.error("SOUND_ARGUMENTS", null, "Missing sound asset or volume");
                    return;
                }
                // A stream still preparing from an earlier request is released and its reply is
                // answered with an error, so no reply is left unanswered.
                Pair stream = pendingStream;
                if (stream != null) {
                    pendingStream = null;
                    ((MediaPlayer) stream.getFirst()).release();
                    ((ResultCallback) stream.getSecond()).error("SOUND_STREAM", null, "Playback was replaced");
                }
                // resolvePending must come before release, because release clears players and
                // timers but never answers waiting replies.
                resolvePending("Playback replaced");
                release();
                Number timelineArgument = (Number) call.argument("timelineSeconds");
                timelineSeconds = timelineArgument != null ? Integer.valueOf(timelineArgument.intValue()) : null;
                trackId = (String) call.argument("trackId");
                playedMs = 0L;
                resumedAtMs = null;
                playing = false;
                if (timelineSeconds != null) {
                    String title = (String) call.argument("title");
                    MediaMetadata metadata = new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE, title == null ? "Lumo" : title)
                            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Lumo")
                            .putLong(MediaMetadata.METADATA_KEY_DURATION, 1000L * timelineSeconds.intValue())
                            .build();
                    mediaSession.setMetadata(metadata);
                    mediaSession.setActive(true);
                }
                // The countdown is given in seconds and kept in milliseconds, so timerSeconds 90
                // gives timerMs 90000; with no argument the countdown is off.
                Number timerArgument = (Number) call.argument("timerSeconds");
                timerMs = timerArgument != null ? Long.valueOf(1000 * timerArgument.longValue()) : null;
                if (streamUrl != null) {
                    // Only https URLs are accepted; anything else stops playback and fails without
                    // creating a player.
                    if (!streamUrl.startsWith("https://")) {
                        stop();
                        result.error("SOUND_ARGUMENTS", null, "Invalid stream URL");
                        return;
                    }
                    if (!requestAudioFocus()) {
                        stop();
                        result.error("SOUND_START", null, "Audio focus was not granted");
                        return;
                    }
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setAudioAttributes(audioAttributes);
                        // A partial wake lock keeps the CPU running for the stream while the
                        // screen is off.
                        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                        player.setDataSource(streamUrl);
                        float safeVolume = (float) RangesKt.coerceIn(volume.doubleValue(), 0.0, 1.0);
                        player.setVolume(safeVolume, safeVolume);
                        player.setOnPreparedListener(new PreparedListener(0, this));
                        player.setOnCompletionListener(new CompletionListener(0, this));
                        player.setOnErrorListener(new ErrorListener(this, 0));
                        // The reply is held with its player before prepareAsync, so the prepared,
                        // error and timeout callbacks can match it against the player they belong
                        // to.
                        pendingStream = new Pair(player, result);
                        player.prepareAsync();
                        // Give up on streams that do not become ready in time.
                        handler.postDelayed(new ValueTask(22, this, player), 30_000L);
                    } catch (Exception error) {
                        // pendingStream is cleared only if it still holds this player, so a newer
                        // stream is not dropped by mistake.
                        Pair currentStream = pendingStream;
                        if ((currentStream != null ? currentStream.getFirst() : null) == player) {
                            pendingStream = null;
                        }
                        player.release();
                        stop();
                        result.error("SOUND_STREAM", null, error.getMessage());
                    }
                    return;
                }
                // With no url, a file or asset is required; earlier playback has already been
                // released at this point.
                if (soundFile == null) {
                    result.error("SOUND_ARGUMENTS", null, "Missing sound asset or volume");
                    return;
                }
                // Only a local file path is checked for existence; bundled assets fail later in
                // createPlayer if missing.
                if (file != null && !new File(file).isFile()) {
                    stop();
                    result.error("SOUND_MISSING", file, "Sound file not found");
                    return;
                }
                try {
                    if (!requestAudioFocus()) {
                        throw new IllegalStateException("Audio focus was not granted");
                    }
                    float safeVolume = (float) RangesKt.coerceIn(volume.doubleValue(), 0.0, 1.0);
                    // createPlayer releases its own player on failure, so only setup errors after
                    // it returns need the inner cleanup below.
                    MediaPlayer player = createPlayer(soundFile, safeVolume, null);
                    try {
                        player.setLooping(loop);
                        player.setOnCompletionListener(new CompletionListener(1, this));
                        player.setOnErrorListener(new ErrorListener(this, 1));
                        // The prepared listener gets everything needed to start the background
                        // sound and seamless looping once the main player is ready.
                        player.setOnPreparedListener(new PlaybackStarter(this, backgroundSoundFile, call,
                                seamlessLoop, soundFile, safeVolume, backgroundVolume));
                        mainPlayer = player;
                        // From here the reply belongs to pendingResult and is answered through
                        // resolvePending, by a listener or by stop.
                        pendingResult = result;
                        player.prepareAsync();
                        return;
                    } catch (Exception error) {
                        // Setup after createPlayer failed, so the half-built player is detached
                        // and released before the error goes to the outer handler.
                        if (mainPlayer == player) {
                            mainPlayer = null;
                        }
                        player.release();
                        throw error;
                    }
                } catch (Exception error) {
                    // Once the result is pending it is answered through resolvePending instead.
                    boolean resultTransferred = pendingResult == result;
                    if (resultTransferred) {
                        String message = error.getMessage();
                        resolvePending(message == null ? "Playback could not start" : message);
                    }
                    stop();
                    if (!resultTransferred) {
                        result.error("SOUND_START", null, error.getMessage());
                    }
                }
                return;
            }
            // Seeking needs a loaded course and main player; a missing position seeks to the
            // start.
            case "seek": {
                if (timelineSeconds != null && mainPlayer != null) {
                    Number positionArgument = (Number) call.argument("positionMs");
                    seekTo(positionArgument != null ? positionArgument.longValue() : 0L);
                    result.success(null);
                    return;
                }
                result.error("SOUND_ARGUMENTS", null, "No seekable course");
                return;
            }
            case "stop": {
                stop();
                result.success(null);
                return;
            }
            case "pause": {
                // The countdown is paused even if the players are not, so the remaining time stops
                // running right away.
                pauseTimer();
                try {
                    MediaPlayer sourcePlayer = mainPlayer;
                    // isPlaying guards keep pause from being called on a player that is not
                    // playing; an IllegalStateException from a player in a bad state is reported
                    // as SOUND_START.
                    if (sourcePlayer != null && sourcePlayer.isPlaying()) {
                        sourcePlayer.pause();
                    }
                    MediaPlayer background = backgroundPlayer;
                    if (background != null && background.isPlaying()) {
                        background.pause();
                    }
                    updatePlaybackState(false);
                    result.success(null);
                } catch (IllegalStateException error) {
                    result.error("SOUND_START", null, error.getMessage());
                }
                return;
            }
            case "setVolume": {
                Double volumeArgument = (Double) call.argument("volume");
                if (volumeArgument == null) {
                    result.error("SOUND_ARGUMENTS", null, "Missing volume");
                    return;
                }
                float safeVolume = (float) RangesKt.coerceIn(volumeArgument.doubleValue(), 0.0, 1.0);
                // With a layered slot the volume is stored on it and set on both its players;
                // without one only mainPlayer changes.
                PlayerSlot currentLayer = layer;
                if (currentLayer == null) {
                    MediaPlayer sourcePlayer = mainPlayer;
                    if (sourcePlayer != null) {
                        sourcePlayer.setVolume(safeVolume, safeVolume);
                    }
                } else {
                    currentLayer.volume = safeVolume;
                    currentLayer.playing.setVolume(safeVolume, safeVolume);
                    MediaPlayer nextPlayer = currentLayer.preparing;
                    if (nextPlayer != null) {
                        nextPlayer.setVolume(safeVolume, safeVolume);
                    }
                }
                result.success(null);
                return;
            }
            case "position": {
                // getTrackStatus returns null when no course with a track id is loaded, and that
                // null is sent as the reply.
                result.success(getTrackStatus());
                return;
            }
            case "playEffect": {
                // Only the exact chime asset path picks the chime; any other asset, or none, plays
                // the rattle.
                boolean isChime = Intrinsics.areEqual(call.argument("asset"), "assets/sounds/practice/end-chime.wav");
                int soundId = isChime ? chimeSoundId : rattleSoundId;
                if ((isChime ? chimeLoaded : rattleLoaded) && soundId != 0) {
                    // autoResume undoes an earlier stopEffects, which paused all pool streams with
                    // autoPause.
                    soundPool.autoResume();
                    Double volumeArgument = (Double) call.argument("volume");
                    float volume = (float) RangesKt.coerceIn(volumeArgument != null ? volumeArgument.doubleValue() : 0.3, 0.0, 1.0);
                    Double rateArgument = (Double) call.argument("rate");
                    // Volume defaults to 0.3 and rate to 1.0; rate is clamped to 0.75 to 1.25, so
                    // 2.0 plays at 1.25. Priority 1 and loop 0 play the effect once.
                    float rate = (float) RangesKt.coerceIn(rateArgument != null ? rateArgument.doubleValue() : 1.0, 0.75, 1.25);
                    soundPool.play(soundId, volume, volume, 1, 0, rate);
                }
                result.success(null);
                return;
            }
            case "stopEffects": {
                soundPool.autoPause();
                result.success(null);
                return;
            }
            default:
                break;
        }
        result.notImplemented();
    }

    /**
     * Restarts the countdown from the remaining timerMs and posts the tick to run when it would
     * reach zero.
     */
    public final void scheduleTick() {
        // pauseTimer first folds the time run since startedAtMs into timerMs, so a play request
        // while the countdown runs loses none of it, and removes the tick, so at most one is
        // pending.
        pauseTimer();
        Long timer = timerMs;
        if (timer != null) {
            long remaining = timer;
            startedAtMs = SystemClock.elapsedRealtime();
            // A countdown already at 0 is posted with a 1 ms delay; with no timer nothing is
            // posted and startedAtMs stays null, so the countdown reads as paused.
            handler.postDelayed(tickRunnable, remaining < 1L ? 1L : remaining);
        }
    }

    /**
     * Builds an unprepared player for an absolute file path or, for any other path, a bundled
     * asset. On any failure the player is released and the error rethrown, so a caller never holds
     * a half-configured player.
     */
    public final MediaPlayer createPlayer(String asset, float volume, Integer sessionId) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try {
            if (sessionId != null) {
                player.setAudioSessionId(sessionId);
            }
            player.setAudioAttributes(audioAttributes);
            if (new File(asset).isAbsolute()) {
                player.setDataSource(asset);
            } else {
                try (AssetFileDescriptor descriptor = context.getAssets().openFd(
                        FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(asset))) {
                    // The asset may sit inside a larger package file, so offset and length are
                    // passed with the descriptor; the descriptor is closed once the data source is
                    // set.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                }
            }
            player.setVolume(volume, volume);
            return player;
        } catch (Exception error) {
            player.release();
            throw error;
        }
    }

    /**
     * Derives the course position from the countdown: course length minus remaining time. A 600 s
     * course with 450000 ms left gives 150000 ms. A countdown longer than the course clamps to 0,
     * and with no countdown the remaining time is 0, so the position equals the full length.
     */
    public final long getPositionMs() {
        Integer seconds = timelineSeconds;
        long positionMs = (long) (seconds != null ? seconds.intValue() : 0) * 1000 - getRemainingMs();
        if (positionMs < 0L) {
            return 0L;
        }
        return positionMs;
    }

    /**
     * Handles a stream failure only for the player still held in pendingStream, so callbacks from
     * replaced or released players are ignored.
     */
    public final void onStreamError(MediaPlayer player) {
        Pair stream = pendingStream;
        if (stream == null || stream.getFirst() != player) {
            return;
        }
        // pendingStream is cleared before stop runs, so stop does not answer the same reply a
        // second time.
        pendingStream = null;
        player.release();
        stop();
        ((ResultCallback) stream.getSecond()).error("SOUND_STREAM", null, "The sound stream could not be loaded");
    }

    /**
     * Answers the waiting play reply once: success when error is null, otherwise SOUND_START with
     * the message. The field is cleared first, so later calls do nothing.
     */
    public final void resolvePending(String error) {
        ResultCallback result = pendingResult;
        if (result == null) {
            return;
        }
        pendingResult = null;
        if (error == null) {
            result.success(null);
            return;
        }
        result.error("SOUND_START", null, error);
    }

    public final void registerNoisyReceiver() {
        if (noisyReceiverRegistered) {
            return;
        }
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // From API 33 a runtime receiver must declare whether it is exported; this one only
        // accepts broadcasts from the system and this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(noisyReceiver, noisyFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(noisyReceiver, noisyFilter);
        }
        noisyReceiverRegistered = true;
    }

    /**
     * Freezes the countdown by subtracting the time run since startedAtMs. With timerMs 60000 and
     * 15000 ms run, timerMs becomes 45000; an overrun clamps to 0. When startedAtMs is already
     * null the countdown is paused and timerMs stays the same. The pending tick is always removed.
     */
    public final void pauseTimer() {
        handler.removeCallbacks(tickRunnable);
        Long startedAt = startedAtMs;
        if (startedAt != null) {
            Long timer = timerMs;
            Long remaining;
            if (timer != null) {
                long left = timer - (SystemClock.elapsedRealtime() - startedAt);
                remaining = left < 0L ? 0L : left;
            } else {
                remaining = null;
            }
            timerMs = remaining;
        }
        startedAtMs = null;
    }

    /**
     * Records a play or pause for a course timeline, updates listened time, publishes the media
     * session state and sends the current status over the channel. Does nothing when no timeline
     * is loaded.
     */
    public final void updatePlaybackState(boolean nextPlaying) {
        if (timelineSeconds != null) {
            long nowMs = SystemClock.elapsedRealtime();
            // resumedAtMs is set only on a change to playing, so repeated play updates do not
            // restart the current run.
            if (nextPlaying && !playing) {
                resumedAtMs = nowMs;
            }
            if (!nextPlaying) {
                Long resumedAt = resumedAtMs;
                if (resumedAt != null) {
                    // On pause the run is added to playedMs: resumed at 10000 and paused at 25000
                    // adds 15000. A negative gap counts as 0.
                    long elapsed = nowMs - resumedAt;
                    playedMs = playedMs + (elapsed < 0L ? 0L : elapsed);
                }
                resumedAtMs = null;
            }
            playing = nextPlaying;
            PlaybackState state = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_REWIND
                            | PlaybackState.ACTION_FAST_FORWARD
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SEEK_TO)
                    .setState(nextPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                            getPositionMs(), nextPlaying ? 1.0F : 0.0F)
                    .build();
            mediaSession.setPlaybackState(state);
            // The status is sent only when getTrackStatus has a main player and track id to
            // report.
            Map trackStatus = getTrackStatus();
            if (trackStatus != null) {
                channel.invokeMethod("position", trackStatus, null);
            }
        }
    }

    /**
     * Ends all playback: waiting replies are answered first, then players and course state are
     * released, then the noisy receiver and audio focus are given up.
     */
    public final void stop() {
        Pair stream = pendingStream;
        if (stream != null) {
            pendingStream = null;
            ((MediaPlayer) stream.getFirst()).release();
            ((ResultCallback) stream.getSecond()).error("SOUND_STREAM", null, "Playback was replaced");
        }
        resolvePending("Playback preparation cancelled");
        release();
        if (noisyReceiverRegistered) {
            context.unregisterReceiver(noisyReceiver);
            noisyReceiverRegistered = false;
        }
        // From API 26 focus is abandoned through the cached request, and only if one was built;
        // older versions abandon by listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = focusRequest;
            if (request != null) {
                audioManager.abandonAudioFocusRequest(request);
            }
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
        // Clearing the flag makes the next requestAudioFocus ask the system again instead of
        // returning the stale grant.
        hasAudioFocus = false;
    }

    /**
     * Resets the course, countdown, listened time and media session, and releases every player and
     * slot. It does not answer pending replies, release audio focus or unregister the receiver;
     * callers handle those.
     */
    public final void release() {
        handler.removeCallbacks(progressUpdate);
        mediaSession.setActive(false);
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_STOPPED, 0L, 0.0F).build());
        timelineSeconds = null;
        trackId = null;
        playing = false;
        playedMs = 0L;
        resumedAtMs = null;
        handler.removeCallbacks(tickRunnable);
        timerMs = null;
        startedAtMs = null;
        PlayerSlot currentLayer = layer;
        if (currentLayer != null) {
            currentLayer.release();
        }
        layer = null;
        PlayerSlot currentBackgroundLayer = backgroundLayer;
        if (currentBackgroundLayer != null) {
            currentBackgroundLayer.release();
        }
        backgroundLayer = null;
        MediaPlayer background = backgroundPlayer;
        if (background != null) {
            background.release();
        }
        backgroundPlayer = null;
        MediaPlayer sourcePlayer = mainPlayer;
        if (sourcePlayer != null) {
            sourcePlayer.release();
        }
        mainPlayer = null;
    }

    /**
     * Reads the countdown without changing it: stored time minus time run since startedAtMs. With
     * timerMs 45000 and 5000 ms run it returns 40000; a null timer counts as 0, and an overrun
     * clamps to 0.
     */
    public final long getRemainingMs() {
        Long timer = timerMs;
        long remaining = timer != null ? timer.longValue() : 0L;
        Long startedAt = startedAtMs;
        long elapsed;
        if (startedAt != null) {
            elapsed = SystemClock.elapsedRealtime() - startedAt.longValue();
        } else {
            elapsed = 0L;
        }
        long left = remaining - elapsed;
        if (left < 0L) {
            return 0L;
        }
        return left;
    }

    /**
     * Returns true at once if focus is already held; otherwise asks for full focus. Only a granted
     * result counts, so any other answer reports no focus.
     */
    public final boolean requestAudioFocus() {
        if (hasAudioFocus) {
            return true;
        }
        int focusResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest request = focusRequest;
            if (request == null) {
                request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                focusRequest = request;
            }
            focusResult = audioManager.requestAudioFocus(request);
        } else {
            focusResult = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        hasAudioFocus = focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasAudioFocus;
    }

    /**
     * Moves a course to a position, clamped to the course: for a 600 s course, 700000 becomes
     * 599999 and -5 becomes 0. The countdown is set to the course length minus the target so
     * getPositionMs returns the target.
     */
    public final void seekTo(long positionMs) {
        Integer seconds = timelineSeconds;
        if (seconds != null) {
            long totalMs = (long) seconds.intValue() * 1000;
            MediaPlayer player = mainPlayer;
            if (player != null) {
                long maxMs = totalMs - 1L;
                if (maxMs < 0L) {
                    maxMs = 0L;
                }
                long targetMs = positionMs;
                if (targetMs < 0L) {
                    targetMs = 0L;
                } else if (targetMs > maxMs) {
                    targetMs = maxMs;
                }
                pauseTimer();
                // The main sound may be shorter than the course, so the target wraps within its
                // duration: duration 120000 and target 250000 seeks to 10000. When the duration is
                // unknown (0 or less) the player is not moved.
                if (player.getDuration() > 0) {
                    player.seekTo((int) (targetMs % player.getDuration()));
                }
                timerMs = totalMs - targetMs;
                // The countdown restarts only while playing; otherwise it stays paused with the
                // new remaining time.
                if (playing) {
                    scheduleTick();
                }
                updatePlaybackState(playing);
            }
        }
    }

    /**
     * Sends a named event with a resume hint to the other side of the channel, without waiting for
     * a reply.
     */
    public final void sendEvent(String name, boolean shouldResume) {
        Map event = MapsKt.mapOf(new Pair[] {
                new Pair("name", name),
                new Pair("shouldResume", shouldResume),
        });
        channel.invokeMethod("event", event, null);
    }

    /**
     * Builds the status map for the loaded track, or returns null when there is no course
     * timeline, main player or track id. playedMs includes the run still in progress, so a track
     * resumed 3000 ms ago after 20000 ms of earlier listening reports 23000.
     */
    public final Map getTrackStatus() {
        if (timelineSeconds != null && mainPlayer != null) {
            String id = trackId;
            if (id != null) {
                Pair trackPair = new Pair("trackId", id);
                Pair positionPair = new Pair("positionMs", getPositionMs());
                Pair remainingPair = new Pair("remainingMs", getRemainingMs());
                long played = playedMs;
                Long resumedAt = resumedAtMs;
                long currentRunMs;
                if (resumedAt != null) {
                    currentRunMs = SystemClock.elapsedRealtime() - resumedAt.longValue();
                } else {
                    currentRunMs = 0L;
                }
                return MapsKt.mapOf(new Pair[] {
                        trackPair,
                        positionPair,
                        remainingPair,
                        new Pair("playedMs", played + currentRunMs),
                        new Pair("playing", playing),
                });
            }
        }
        return null;
    }
}
