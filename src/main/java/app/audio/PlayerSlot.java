package app.audio;

import android.media.MediaPlayer;

import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function1;

/**
 * Loops one source: the next player is prepared and queued with
 * {@link MediaPlayer#setNextMediaPlayer} so playback continues without a gap.
 */
public final class PlayerSlot {
    public final SoundPlayer owner;
    public final String source;
    public final Function1 onReady;

    public MediaPlayer playing;
    public @Nullable MediaPlayer preparing;
    public boolean nextArmed;
    public float volume;

    public PlayerSlot(
        SoundPlayer owner,
        String source,
        MediaPlayer playing,
        float volume,
        Function1 onReady
    ) {
        this.owner = owner;
        this.source = source;
        this.playing = playing;
        this.volume = volume;
        this.onReady = onReady;
    }

    /**
     * Keeps at most one successor in preparation. It shares the playing player's audio session.
     */
    public final void prepare() {
        try {
            final MediaPlayer next =
                owner.createPlayer(source, volume, playing.getAudioSessionId());
            this.preparing = next;
            next.setOnPreparedListener(new PreparedListener(1, this));
            next.setOnErrorListener(new NextErrorListener(this, owner));
            // Set on every round because playing changes with each hand-off.
            playing.setOnCompletionListener(new CompletionListener(2, this));
            next.prepareAsync();
        } catch (Exception failure) {
            // Keep the current player looping when the next one cannot be prepared.
            release();
            // Looping is restored only after the failed successor has been discarded.
            playing.setLooping(true);
        }
    }

    public final void release() {
        // The queue is cleared only if setNextMediaPlayer succeeded, which is the only time
        // nextArmed is set.
        if (nextArmed) {
            try {
                playing.setNextMediaPlayer(null);
            } catch (Throwable ignored) {
                // Clearing an already-advanced queue is a no-op.
            }
        }
        nextArmed = false;
        final MediaPlayer next = preparing;
        // Releases any prepared successor and clears the field, so a later prepare starts fresh.
        if (next != null) next.release();
        preparing = null;
    }
}
