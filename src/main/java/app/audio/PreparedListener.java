/*
 * Reacts to a MediaPlayer finishing asynchronous preparation, by kind. Kind 0 starts a
 * SoundPlayer's pending stream and answers its stored result. Any other kind arms a PlayerSlot's
 * hand-off by queuing the prepared player behind the playing one. Both paths act only if the
 * prepared player is still the one the target is waiting for, so late callbacks from replaced
 * players do nothing.
 */
package app.audio;

import android.media.MediaPlayer;

import kotlin.Pair;
import reply.ResultCallback;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final int kind;
    public final Object target;

    public PreparedListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.kind) {
            case 0:
                SoundPlayer soundPlayer = (SoundPlayer) this.target;
                Pair pair = soundPlayer.pendingStream;
                if (pair != null) {
                    ResultCallback pluginResult = (ResultCallback) pair.getSecond();
                    if (pair.getFirst() == mediaPlayer) {
                        // The pending entry is cleared first so that a repeated callback, or a
                        // later error on this player, no longer matches it.
                        soundPlayer.pendingStream = null;
                        try {
                            mediaPlayer.start();
                            // The player becomes the main player only once start has succeeded.
                            soundPlayer.mainPlayer = mediaPlayer;
                            soundPlayer.registerNoisyReceiver();
                            pluginResult.success(null);
                            return;
                        } catch (IllegalStateException failure) {
                            mediaPlayer.release();
                            soundPlayer.stop();
                            pluginResult.error("SOUND_STREAM", null, failure.getMessage());
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                PlayerSlot slot = (PlayerSlot) this.target;
                if (slot.preparing == mediaPlayer) {
                    try {
                        // Queue before removing playing's looping flag: if
                        // queuing fails, the active track must continue
                        // looping instead of ending the stream.
                        slot.playing.setNextMediaPlayer(mediaPlayer);
                        slot.playing.setLooping(false);
                        // nextArmed tells release and the completion handler that a successor is
                        // queued on the playing player.
                        slot.nextArmed = true;
                        return;
                    } catch (Exception ignored) {
                        slot.release();
                        slot.playing.setLooping(true);
                        return;
                    }
                }
                return;
        }
    }
}
