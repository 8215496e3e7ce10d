/*
 * Handles MediaPlayer errors for a SoundPlayer. Under kind 0, a failing pending stream, the main
 * player and any other player each get a separate reaction. Other kinds settle any pending result
 * and then stop the main player. Every branch returns true, so the player treats the error as
 * handled and does not go on to call its completion listener.
 */
package app.audio;

import android.media.MediaPlayer;

import kotlin.Pair;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final SoundPlayer owner;

    public ErrorListener(SoundPlayer owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (this.kind) {
            case 0:
                SoundPlayer soundPlayer = this.owner;
                Pair pair = soundPlayer.pendingStream;
                if ((pair != null ? pair.getFirst() : null) == mediaPlayer) {
                    soundPlayer.onStreamError(mediaPlayer);
                } else if (soundPlayer.mainPlayer == mediaPlayer) {
                    soundPlayer.stop();
                    soundPlayer.sendEvent("streamFailed", false);
                } else {
                    mediaPlayer.release();
                }
                return true;
            default:
                SoundPlayer soundPlayer2 = this.owner;
                if (soundPlayer2.mainPlayer == mediaPlayer) {
                    boolean hadPending = soundPlayer2.pendingResult != null;
                    soundPlayer2.resolvePending("Audio error " + what + "/" + extra);
                    soundPlayer2.stop();
                    // The routeLost event goes out only when there was no pending result to carry
                    // the error text.
                    if (!hadPending) {
                        soundPlayer2.sendEvent("routeLost", false);
                    }
                }
                return true;
        }
    }
}
