/*
 * Runs when the main player finishes asynchronous preparation and turns it into live playback. It
 * prepares an optional looping background player synchronously, seeks, starts both players and the
 * progress tick, and in gapless mode wraps each player in a PlayerSlot that queues its successor.
 * Any exception is reported through the pending result and stops the owner, while success resolves
 * the pending result with no error. Preparation callbacks from a player that is no longer the
 * owner's main player are ignored.
 */
package app.audio;

import android.media.MediaPlayer;
import android.os.Handler;

import methodcall.MethodCall;

/**
 * Starts the prepared main player together with its optional background loop
 * and, when requested, sets up gapless looping for both.
 */
public final class PlaybackStarter implements MediaPlayer.OnPreparedListener {
    public final SoundPlayer owner;
    public final String backgroundPath;
    public final MethodCall call;
    public final boolean gapless;
    public final String path;
    public final float volume;
    public final float backgroundVolume;

    public PlaybackStarter(
        SoundPlayer owner,
        String backgroundPath,
        MethodCall call,
        boolean gapless,
        String path,
        float volume,
        float backgroundVolume
    ) {
        this.owner = owner;
        this.backgroundPath = backgroundPath;
        this.call = call;
        this.gapless = gapless;
        this.path = path;
        this.volume = volume;
        this.backgroundVolume = backgroundVolume;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        SoundPlayer soundPlayer = this.owner;
        MediaPlayer mainPlayer = soundPlayer.mainPlayer;
        Runnable runnable = soundPlayer.progressUpdate;
        Handler handler = soundPlayer.handler;
        if (mainPlayer == mediaPlayer) {
            try {
                MediaPlayer background;
                if (backgroundPath != null) {
                    background = soundPlayer.createPlayer(backgroundPath, backgroundVolume, null);
                    try {
                        background.setLooping(true);
                        // Background preparation is synchronous, so this callback waits until the
                        // loop is ready or throws.
                        background.prepare();
                    } catch (Exception e) {
                        // The half-built background player is released before rethrowing so the
                        // outer handler does not leave it allocated.
                        background.release();
                        throw e;
                    }
                } else {
                    background = null;
                }
                soundPlayer.backgroundPlayer = background;
                // A missing positionSeconds counts as 0, in which case no seek happens.
                Number number = (Number) call.argument("positionSeconds");
                int intValue = number != null ? number.intValue() : 0;
                if (intValue > 0 && mediaPlayer.getDuration() > 0) {
                    // The offset wraps around the track: with positionSeconds 130 and a 120000 ms
                    // duration, the seek goes to 130000 % 120000 = 10000 ms.
                    mediaPlayer.seekTo((intValue * 1000) % mediaPlayer.getDuration());
                }
                mediaPlayer.start();
                soundPlayer.scheduleTick();
                soundPlayer.updatePlaybackState(true);
                // The callback is removed first so only one progress update is ever pending.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 1000L);
                MediaPlayer startedBackground = soundPlayer.backgroundPlayer;
                if (startedBackground != null) {
                    // The background loop starts only after the main player, its tick and its
                    // playback state are in place.
                    startedBackground.start();
                }
                // Each PlayerSlot queues a fresh player for its source, and the setter keeps the
                // owner's main or background field pointing at whichever player is current.
                if (gapless) {
                    (soundPlayer.layer = new PlayerSlot(
                        soundPlayer,
                        path,
                        mediaPlayer,
                        volume,
                        new MediaPlayerSetter(soundPlayer, 1))).prepare();
                    MediaPlayer loopedBackground = soundPlayer.backgroundPlayer;
                    if (backgroundPath != null && loopedBackground != null) {
                        PlayerSlot backgroundSlot = new PlayerSlot(
                            soundPlayer,
                            backgroundPath,
                            loopedBackground,
                            backgroundVolume,
                            new MediaPlayerSetter(soundPlayer, 0));
                        soundPlayer.backgroundLayer = backgroundSlot;
                        backgroundSlot.prepare();
                    }
                }
                soundPlayer.registerNoisyReceiver();
                soundPlayer.resolvePending(null);
            } catch (Exception failure) {
                String message = failure.getMessage();
                soundPlayer.resolvePending(message != null ? message : "Playback could not start");
                soundPlayer.stop();
            }
        }
    }
}
