package app.ble.sync;

// Generation counter: a token returned by start() stays valid until the next start() or reset().
public final class TimeoutClock {
    public long generation;
    public boolean running;

    public final synchronized long start() {
        this.running = true;
        long l = this.generation + 1L;
        this.generation = l;
        return l;
    }

    /**
     * Bumping the generation means a token issued before this call never matches again, even after
     * a later start().
     */
    public final synchronized void reset() {
        this.running = false;
        ++this.generation;
    }

    public final synchronized boolean isCurrent(long expected) {
        if (!this.running) return false;
        if (this.generation != expected) return false;
        return true;
    }
}
