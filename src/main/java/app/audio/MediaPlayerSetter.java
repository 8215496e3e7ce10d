/*
 * A PlayerSlot invokes this callback with its new player. It writes that player into the owner's
 * background field for kind 0, or into the main player field for any other kind, and returns Unit
 * as a Kotlin function must.
 */
package app.audio;

import android.media.MediaPlayer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class MediaPlayerSetter implements Function1 {
    public final int kind;
    public final SoundPlayer owner;

    public MediaPlayerSetter(SoundPlayer owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object player) {
        switch (this.kind) {
            case 0:
                this.owner.backgroundPlayer = (MediaPlayer) player;
                return Unit.INSTANCE;
            default:
                this.owner.mainPlayer = (MediaPlayer) player;
                return Unit.INSTANCE;
        }
    }
}
