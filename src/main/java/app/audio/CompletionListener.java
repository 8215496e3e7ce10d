/*
 * Reacts to a MediaPlayer finishing, choosing the reaction by the kind fixed at construction.
 * Kinds 0 and 1 end the owning SoundPlayer's main playback and report "completed". Any other kind
 * hands a PlayerSlot over to its queued successor. The target is cast according to the kind, so
 * each kind must be paired with a target of the matching type.
 */
package app.audio;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final Object target;

    public CompletionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.kind) {
            case 0:
                SoundPlayer soundPlayer = (SoundPlayer) this.target;
                // Completions from a player that is no longer the main player are ignored.
                if (soundPlayer.mainPlayer == mediaPlayer) {
                    soundPlayer.stop();
                    soundPlayer.sendEvent("completed", false);
                    return;
                }
                return;
            case 1:
                SoundPlayer soundPlayer2 = (SoundPlayer) this.target;
                if (soundPlayer2.mainPlayer == mediaPlayer) {
                    soundPlayer2.pauseTimer();
                    // Unlike kind 0, this branch also halts and zeroes the timer and reports a
                    // non-playing state before stopping.
                    soundPlayer2.timerMs = 0L;
                    soundPlayer2.updatePlaybackState(false);
                    soundPlayer2.stop();
                    soundPlayer2.sendEvent("completed", false);
                    return;
                }
                return;
            default:
                PlayerSlot slot = (PlayerSlot) this.target;
                MediaPlayer successor = slot.preparing;
                // Nothing happens unless a successor exists, the finished player is the slot's
                // current one and the hand-off was armed.
                if (successor == null || mediaPlayer != slot.playing || !slot.nextArmed) {
                    return;
                }
                // MediaPlayer already switched to the prepared next player.
                // Finish cleanup of the completed source and create its
                // successor; this keeps at most playing + one prepared source.
                slot.preparing = null;
                slot.nextArmed = false;
                slot.playing = successor;
                // The owner's field is pointed at the successor before the finished player is
                // released.
                slot.onReady.invoke(successor);
                mediaPlayer.release();
                slot.prepare();
                return;
        }
    }
}
