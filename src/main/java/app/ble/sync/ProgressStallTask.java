/*
 * Sync stall check posted 120 seconds after a sync step starts. When it runs, the generation is
 * compared with the plugin's and the command with the session's current command.
 */
package app.ble.sync;

public final class ProgressStallTask implements Runnable {
    public final int generation;
    public final RingBridgePlugin plugin;
    public final ClockSyncSession session;
    public final int command;

    public ProgressStallTask(int generation, RingBridgePlugin plugin, ClockSyncSession session, int command) {
        this.generation = generation;
        this.plugin = plugin;
        this.session = session;
        this.command = command;
    }

    @Override
    public final void run() {
        // Any mismatch means a newer generation or session exists, syncing stopped, or the
        // command moved on, so a late timeout does nothing.
        if (generation != plugin.sessionGeneration || plugin.syncSession != session || !session.active || session.currentCommand() != command) return;
        plugin.abortSync("SYNC_TIMEOUT");
    }
}
