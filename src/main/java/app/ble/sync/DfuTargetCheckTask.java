/*
 * Settles a firmware-update scan for one session on the plugin's handler, and the action code
 * given at construction picks one of two outcomes. Both branches first confirm that the session is
 * still the plugin's dfuTarget and still owns the same scan callback, so a post that goes stale
 * after the target changed does nothing.
 */
package app.ble.sync;

public final class DfuTargetCheckTask implements Runnable {
    public final int action;
    public final RingBridgePlugin plugin;
    public final RingSession session;
    public final RingScanCallback scanCallback;

    public DfuTargetCheckTask(RingBridgePlugin plugin, RingSession session, RingScanCallback callback, int i) {
        this.action = i;
        this.plugin = plugin;
        this.session = session;
        this.scanCallback = callback;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                RingSession session = this.session;
                RingScanCallback callback = this.scanCallback;
                RingBridgePlugin ringBridgePlugin = this.plugin;
                // Action 0 with a DFU address stops the scan and starts the transfer. Without an
                // address it fails the session as target not found.
                if (ringBridgePlugin.dfuTarget == session && session.callback == callback) {
                    String address = session.dfuAddress;
                    if (address == null) {
                        ringBridgePlugin.failDfu(session, "failed", "DFU_TARGET_NOT_FOUND");
                        return;
                    } else {
                        ringBridgePlugin.stopDfuScan(session);
                        ringBridgePlugin.startDfuTransfer(session, address);
                        return;
                    }
                }
                return;
            // Any other action code treats the scan as expired and fails the still-current session
            // with the same not-found code.
            default:
                RingSession session2 = this.session;
                RingScanCallback callback2 = this.scanCallback;
                RingBridgePlugin ringBridgePlugin2 = this.plugin;
                if (ringBridgePlugin2.dfuTarget == session2 && session2.callback == callback2) {
                    ringBridgePlugin2.failDfu(session2, "failed", "DFU_TARGET_NOT_FOUND");
                    return;
                }
                return;
        }
    }
}
