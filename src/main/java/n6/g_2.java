package n6;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.audio.SoundPlayer;

/**
 * The project's broadcast receivers that R8 grouped under one name; kind 2 is SoundPlayer's
 * ACTION_AUDIO_BECOMING_NOISY receiver.
 */
public final class g_2 extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public g_2(int kind, Object target) {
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
