/*
 * Follow-up posted 3 seconds after the first device named like a DFU bootloader shows up in a
 * firmware-target scan. If the search is still the session's current one, the strongest such
 * device seen by then (session.dfuAddress) gets the upload.
 */
package deferred;

import android.bluetooth.le.ScanCallback;

import app.ble.sync.RingBridgePlugin;
import app.ble.sync.RingSession;

public final class ScanFollowUpTask implements Runnable {
    public final int kind;
    public final RingBridgePlugin plugin;
    public final RingSession session;
    public final ScanCallback scanCallback;

    public ScanFollowUpTask(RingBridgePlugin plugin, RingSession session, ScanCallback scanCallback, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.session = session;
        this.scanCallback = scanCallback;
    }

    @Override
    public final void run() {
        // A cancelled update or a restarted search replaces dfuTarget or session.callback.
        if (plugin.dfuTarget != session || session.callback != scanCallback) return;
        String address = session.dfuAddress;
        if (address == null) return;
        plugin.stopDfuScan(session);
        plugin.startDfuTransfer(session, address);
    }
}
