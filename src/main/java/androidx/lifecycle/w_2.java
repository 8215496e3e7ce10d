package androidx.lifecycle;

/**
 * The project's Runnables that R8 grouped under one name; the kind picks the job: 14 ends
 * HeartRateDiscovery's scan, 15 is SoundPlayer's course timer, 24 and 26 are RingBridgePlugin's
 * disconnect and inbox-close work on its storage executor.
 */
public final class w_2 implements Runnable {
    public final int kind;
    public final Object target;

    public w_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            // ARMS (each owner adds its own case above this line)
        }
    }
}
