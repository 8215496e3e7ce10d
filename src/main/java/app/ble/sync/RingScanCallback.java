/*
 * ScanCallback for a DFU RingSession that does no work on the callback thread. Each result, batch
 * or failure is posted to plugin.mainHandler as a ScanResultTask (kind 1 for one result, kind 2
 * for a batch) or as a DfuTargetCheckTask, each carrying the session and this callback.
 */
package app.ble.sync;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import java.util.List;

import app.scan.ScanResultTask;

public final class RingScanCallback extends ScanCallback {

    public final RingBridgePlugin owner;

    public final RingSession session;

    public RingScanCallback(RingBridgePlugin plugin, RingSession session) {
        super();
        this.owner = plugin;
        this.session = session;
    }

    @Override
    public void onScanResult(int n /* ignored */, ScanResult result) {
        RingBridgePlugin plugin = owner;
        plugin.mainHandler.post(new ScanResultTask(plugin, session, this, result, 1));
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        RingBridgePlugin plugin = owner;
        Handler handler = plugin.mainHandler;
        handler.post(new ScanResultTask(results, plugin, session, this, 2));
    }

    @Override
    public void onScanFailed(int n /* ignored */) {
        RingBridgePlugin plugin = owner;
        Handler handler = plugin.mainHandler;
        // The scan error code is not passed on to the failure task.
        handler.post(new DfuTargetCheckTask(plugin, session, this, 1));
    }
}
