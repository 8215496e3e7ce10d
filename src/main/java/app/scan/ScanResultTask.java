/*
 * Hands firmware-target scan results to RingBridgePlugin.onScanResult on the main thread: kind 1
 * one result, kind 2 a batch.
 */
package app.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import app.ble.sync.RingBridgePlugin;
import app.ble.sync.RingSession;

public final class ScanResultTask implements Runnable {
    public final int kind;
    public final Object results;
    public final RingBridgePlugin plugin;
    public final RingSession session;
    public final ScanCallback scanCallback;

    /**
     * run reads results as one ScanResult only when kind is 1 and as a List for any other kind, so
     * this constructor goes with kind 1.
     */
    public ScanResultTask(RingBridgePlugin plugin, RingSession session, ScanCallback scanCallback, ScanResult result, int kind) {
        this.kind = kind;
        this.results = result;
        this.plugin = plugin;
        this.session = session;
        this.scanCallback = scanCallback;
    }

    /**
     * The list is stored as given and is read only when run executes.
     */
    public ScanResultTask(List results, RingBridgePlugin plugin, RingSession session, ScanCallback scanCallback, int kind) {
        this.kind = kind;
        this.results = results;
        this.plugin = plugin;
        this.session = session;
        this.scanCallback = scanCallback;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            RingBridgePlugin.onScanResult(plugin, session, scanCallback, (ScanResult) results);
            return;
        }
        // Each batch entry is handed on separately, in list order, exactly as a single result
        // would be. An empty list makes no call.
        for (Object result : (List) results) {
            RingBridgePlugin.onScanResult(plugin, session, scanCallback, (ScanResult) result);
        }
    }
}
