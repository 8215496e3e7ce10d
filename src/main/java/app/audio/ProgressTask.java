package app.audio;

/**
 * Repeating work chosen by kind; kind 6 is SoundPlayer's progress
 * update, first posted 1 s after an asset starts.
 */
public final class ProgressTask implements Runnable {
    public final int kind;
    public final Object target;

    public ProgressTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                SoundPlayer soundPlayer = (SoundPlayer) target;
                // Plain sounds publish no progress. A course republishes its position and status
                // every second while it plays, and keeps running while paused so a resume needs no
                // new post; release() removes it.
                if (soundPlayer.timelineSeconds == null) {
                    return;
                }
                if (soundPlayer.playing) {
                    soundPlayer.updatePlaybackState(true);
                }
                soundPlayer.handler.postDelayed(this, 1000L);
                return;
            }
        }
    }
}
