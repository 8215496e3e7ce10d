/*
 * Function0 task that starts a BLE scan. Kind 0 scans for rings of the given vendor. It stops any
 * earlier scan and clears both device lists, then installs a BleScanCallback bound to the current
 * generation, the user and a fresh scan id. It announces the scanning state and a devices event,
 * starts a low-latency scan, and arms a 15-second ConnectionTimeoutTask. Any other kind makes the
 * RingSession argument the DFU target and scans for it.
 */
package app.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class ScanStartTask implements Function0 {
    public final int kind;
    public final RingBridgePlugin owner;

    public final Object argument;

    public ScanStartTask(RingBridgePlugin plugin, Object argument, int kind) {
        this.kind = kind;
        this.owner = plugin;
        this.argument = argument;
    }

    @Override // Function0
    public Object invoke() {
        switch (kind) {
            case 0 -> {
                RingBridgePlugin plugin = this.owner;
                String vendor = (String) this.argument;
                // Without a signed-in userId nothing is reset; RingLog.warn receives the message and
                // invoke() returns null instead of Unit.INSTANCE.
                if (plugin.userId == null) {
                    RingLog.warn("Sign in first");

                    return null;
                }
                BluetoothAdapter adapter = plugin.requireBluetoothAdapter();
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    throw new RingStateException();
                }
                plugin.stopScan("cancelled");
                plugin.scannedSrDevices.clear();
                plugin.scannedX3Devices.clear();
                // The generation, user and new scan id are captured by both the callback and the
                // timeout task. ScanFailureTask shows such values being checked against plugin
                // state to ignore events from an older scan.
                long scanId = plugin.scanClock.start();
                int flags = plugin.sessionGeneration;
                String user = plugin.userId;
                BleScanCallback callback = plugin.bleScanCallback = new BleScanCallback(plugin,
                        vendor,
                        flags,
                        user,
                        scanId);
                plugin.scanning = true;
                plugin.scanVendor = vendor;
                plugin.sendEvent(MapsKt.mapOf(
                        new Pair(
                                "type",
                                "scan_state"),
                        new Pair(
                                "vendor",
                                vendor),
                        new Pair(
                                "state",
                                "scanning")));

                plugin.sendEvent(MapsKt.mapOf(
                        new Pair(
                                "type",
                                "devices"),
                        new Pair(
                                "devices",
                                CollectionsKt.emptyList())));

                // Mode 2 is ScanSettings.SCAN_MODE_LOW_LATENCY, and the null filter list means
                // every advertising device is reported to the callback.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                try {

                    scanner.startScan(null, settings, callback);

                } catch (Exception error) {

                    // If the start fails, the scan state is stopped with reason "error" and the
                    // exception goes to the caller; no timeout is armed.
                    plugin.stopScan("error");
                    throw error;
                }

                plugin.mainHandler.postDelayed(
                        new ConnectionTimeoutTask(flags, plugin, user, scanId, 1),
                        15000L);

                return Unit.INSTANCE;
            }
            default -> {
                RingBridgePlugin plugin = this.owner;
                RingSession session = (RingSession) this.argument;
                // A DFU target scan is refused while a device is connected or another DFU session
                // exists; otherwise the session becomes plugin.dfuTarget before scanForDfuTarget
                // runs.
                if (plugin.connectedDeviceId != null || plugin.dfuTarget != null) {
                    RingLog.warn("Ring session changed");

                    return null;
                }
                plugin.requireBluetoothAdapter();
                plugin.stopScan("cancelled");

                plugin.dfuTarget = session;
                plugin.scanForDfuTarget(session);

                return Unit.INSTANCE;
            }
        }
    }
}
