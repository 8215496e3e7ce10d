package b1;

/**
 * The project's two-argument Runnables that R8 grouped under one name: kind 20 saves a share
 * image for PhotoUploader, kind 22 is SoundPlayer's stream-prepare timeout.
 */
public final class d_2 implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object value;

    public d_2(int kind, Object owner, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            // ARMS (each owner adds its own case above this line)
        }
    }
}
