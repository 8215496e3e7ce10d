/*
 * Maps media-session transport commands onto the owning SoundPlayer. Play, pause and stop toggle
 * playback, and seek passes the position through. Fast-forward, rewind and both skip commands move
 * 15 seconds from the current position.
 */
package app.audio;

import android.media.session.MediaSession;

public final class MediaSessionCallback extends MediaSession.Callback {
    public final SoundPlayer owner;

    public MediaSessionCallback(SoundPlayer owner) {
        this.owner = owner;
    }

    @Override
    public final void onFastForward() {
        SoundPlayer soundPlayer = this.owner;
        soundPlayer.seekTo(soundPlayer.getPositionMs() + 15000);
    }

    @Override
    public final void onPause() {
        SoundPlayer.setPlaying(this.owner, false);
    }

    @Override
    public final void onPlay() {
        SoundPlayer.setPlaying(this.owner, true);
    }

    @Override
    public final void onRewind() {
        SoundPlayer soundPlayer = this.owner;
        // From a position of 10000 ms this asks seekTo for -5000 ms; no clamping happens here.
        soundPlayer.seekTo(soundPlayer.getPositionMs() - 15000);
    }

    @Override
    public final void onSeekTo(long position) {
        this.owner.seekTo(position);
    }

    @Override
    public final void onSkipToNext() {
        SoundPlayer soundPlayer = this.owner;
        // Skipping to the next item is treated as a 15-second jump forward, the same as
        // fast-forward.
        soundPlayer.seekTo(soundPlayer.getPositionMs() + 15000);
    }

    @Override
    public final void onSkipToPrevious() {
        SoundPlayer soundPlayer = this.owner;
        soundPlayer.seekTo(soundPlayer.getPositionMs() - 15000);
    }

    @Override
    public final void onStop() {
        SoundPlayer.setPlaying(this.owner, false);
    }
}
