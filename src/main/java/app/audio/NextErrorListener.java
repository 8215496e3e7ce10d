/*
 * Handles errors on the two players of a gapless PlayerSlot. A failure of the queued player only
 * drops the hand-off, while a failure of the playing one stops the whole SoundPlayer and reports
 * "routeLost". Errors from any other player are ignored, but all are reported as handled by
 * returning true.
 */
package app.audio;

import android.media.MediaPlayer;

public final class NextErrorListener implements MediaPlayer.OnErrorListener {
    public final PlayerSlot slot;
    public final SoundPlayer owner;

    public NextErrorListener(PlayerSlot slot, SoundPlayer owner) {
        this.slot = slot;
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        if (player == slot.preparing) {
            // A failed queued player only cancels the hand-off; the current
            // player keeps looping.
            slot.release();
            slot.playing.setLooping(true);
        } else if (player == slot.playing) {
            owner.stop();
            owner.sendEvent("routeLost", false);
        }
        return true;
    }
}
