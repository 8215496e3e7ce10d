package app.device;

// Generation counter: a token returned by arm() stays valid until the next arm() or disarm().
public final class ConnectionGuard {
    public long generation;
    public boolean armed;

    public final synchronized long arm() {
        this.armed = true;
        long l = this.generation + 1L;
        this.generation = l;
        return l;
    }

    /**
     * Bumping the generation means a token issued before this call never matches again, even after
     * a later arm().
     */
    public final synchronized void disarm() {
        this.armed = false;
        ++this.generation;
    }

    public final synchronized boolean matches(long expected) {
        if (!this.armed) return false;
        if (this.generation != expected) return false;
        return true;
    }
}
