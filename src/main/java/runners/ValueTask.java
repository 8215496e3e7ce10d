package runners;

/**
 * Work on an owner with one value; the kind picks the job: kind 20 saves a share
 * image for PhotoUploader, kind 22 is SoundPlayer's stream-prepare timeout.
 */
public final class ValueTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object value;

    public ValueTask(int kind, Object owner, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 20:
                // Saves PhotoUploader's share image to the gallery; it answers on the main thread.
                ((app.photo.PhotoUploader) owner).save((byte[]) value);
                break;
            case 22:
                // SoundPlayer's stream did not prepare within 30 s: it fails as a stream error, which
                // is ignored when that stream has already started, failed or been replaced.
                ((app.audio.SoundPlayer) owner).onStreamError((android.media.MediaPlayer) value);
                break;
        }
    }
}
