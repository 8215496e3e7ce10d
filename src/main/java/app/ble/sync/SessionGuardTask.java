/*
 * Ends the current measurement when a scheduled deadline arrives, but only if the plugin is still
 * on the session generation and measurement clock value captured at scheduling.
 */
package app.ble.sync;

public final class SessionGuardTask implements Runnable {
    public final int action;
    public final int generation;
    public final RingBridgePlugin plugin;
    public final long deadline;

    /**
     * The argument order differs from the field order: generation, owner, deadline token, then
     * action code.
     */
    public SessionGuardTask(int id, RingBridgePlugin owner, long deadline, int i) {
        this.action = i;
        this.generation = id;
        this.plugin = owner;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                int generation = this.generation;
                RingBridgePlugin ringBridgePlugin = this.plugin;
                long deadline = this.deadline;
                if (generation == ringBridgePlugin.sessionGeneration && ringBridgePlugin.measurementClock.isCurrent(deadline)) {
                    ringBridgePlugin.finishMeasurement();
                    return;
                }
                return;
            // The default branch runs the same checks and action as case 0, so both action codes
            // behave identically.
            default:
                int generation2 = this.generation;
                RingBridgePlugin ringBridgePlugin2 = this.plugin;
                long deadline2 = this.deadline;
                if (generation2 == ringBridgePlugin2.sessionGeneration && ringBridgePlugin2.measurementClock.isCurrent(deadline2)) {
                    ringBridgePlugin2.finishMeasurement();
                    return;
                }
                return;
        }
    }
}
