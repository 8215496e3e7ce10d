package app.audio;

import android.media.MediaPlayer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Used as a PlayerSlot hand-off callback. Kind 0 stores the new player as backgroundPlayer; any
 * other kind stores it as mainPlayer.
 */
public final class MediaPlayerSetter implements Function1 {
    public final int kind;
    public final SoundPlayer owner;

    public MediaPlayerSetter(SoundPlayer owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                MediaPlayer mediaPlayer = (MediaPlayer) obj;
                this.owner.backgroundPlayer = mediaPlayer;
                return Unit.INSTANCE;
            default:
                MediaPlayer mediaPlayer2 = (MediaPlayer) obj;
                this.owner.mainPlayer = mediaPlayer2;
                return Unit.INSTANCE;
        }
    }
}
