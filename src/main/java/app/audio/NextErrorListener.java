package app.audio;

import android.media.MediaPlayer;

/**
 * Errors from any player other than this slot's two are still reported as handled but are
 * otherwise ignored.
 */
public final class NextErrorListener implements MediaPlayer.OnErrorListener {
    public final PlayerSlot next;
    public final SoundPlayer owner;

    public NextErrorListener(PlayerSlot next, SoundPlayer owner) {
        this.next = next;
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        if (player == next.preparing) {
            // A failed queued player only cancels the hand-off; the current
            // player keeps looping.
            next.release();
            next.playing.setLooping(true);
        } else if (player == next.playing) {
            owner.stop();
            owner.sendEvent("routeLost", false);
        }
        return true;
    }
}
