package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Broadcast receivers chosen by kind; kind 2 is SoundPlayer's
 * ACTION_AUDIO_BECOMING_NOISY receiver.
 */
public final class NoisyReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public NoisyReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 2: {
                SoundPlayer soundPlayer = (SoundPlayer) target;
                // The headphones or other output went away: a playing course pauses instead of
                // going on through the speaker, and the Dart side is told the route was lost.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && soundPlayer.playing) {
                    SoundPlayer.setPlaying(soundPlayer, false);
                    soundPlayer.sendEvent("routeLost", false);
                }
                return;
            }
        }
    }
}
