/*
 * Posted check that calls onCheckTimeout only when the plugin's generation still equals the
 * captured one and checkClock reports the captured token as expired. Both kind branches run the
 * same test and the same call, so the kind value does not change the outcome.
 */
package app.device;

public final class DeviceCheckTask implements Runnable {
    public final int kind;
    public final int connectionGeneration;
    public final RingPlugin device;
    public final long token;

    public DeviceCheckTask(int connectionGeneration, RingPlugin device, long token, int kind) {
        this.kind = kind;
        this.connectionGeneration = connectionGeneration;
        this.device = device;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    int generation = this.connectionGeneration;
                    RingPlugin ringPlugin = this.device;
                    long token = this.token;
                    // A different generation means the check was scheduled for an earlier
                    // connection, so it returns without acting even if the clock has expired.
                    if (generation == ringPlugin.generation && ringPlugin.checkClock.expired(token)) {
                        ringPlugin.onCheckTimeout();
                    }
                    return;
                }
            default:
                {
                    int generation = this.connectionGeneration;
                    RingPlugin ringPlugin = this.device;
                    long token = this.token;
                    if (generation == ringPlugin.generation && ringPlugin.checkClock.expired(token)) {
                        ringPlugin.onCheckTimeout();
                    }
                    return;
                }
        }
    }
}
