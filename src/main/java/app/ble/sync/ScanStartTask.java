/*
 * c7.a_2 task that starts a BLE scan. Kind 0 scans for rings of the given vendor. It stops any
 * earlier scan and clears both device lists, then installs a BleScanCallback bound to the current
 * generation, the user and a fresh scan id. It announces the scanning state and a devices event,
 * starts a low-latency scan, and arms a 15-second ConnectionTimeoutTask. Any other kind makes the
 * RingSession argument the DFU target and scans for it.
 */
package app.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;

public final class ScanStartTask implements c7.a_2 {
    public final int kind;
    public final RingBridgePlugin owner;

    public final Object argument;

    public ScanStartTask(RingBridgePlugin plugin, Object argument, int kind) {
        this.kind = kind;
        this.owner = plugin;
        this.argument = argument;
    }

    @Override // c7.a_2
    public Object b() {
        switch (kind) {
            case 0 -> {
                RingBridgePlugin plugin = this.owner;
                String vendor = (String) this.argument;
                // Without a signed-in userId nothing is reset; i1.c_2.l receives the message and
                // b() returns null instead of s6.h_2.a.
                if (plugin.userId == null) {
                    i1.c_2.l("Sign in first");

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
                long scanId = plugin.scanClock.next();
                int flags = plugin.sessionGeneration;
                String user = plugin.userId;
                BleScanCallback callback = plugin.scanCallback = new BleScanCallback(plugin,
                        vendor,
                        flags,
                        user,
                        scanId);
                plugin.scanning = true;
                plugin.scanVendor = vendor;
                plugin.sendEvent(t6.r_2.Y(
                        new s6.c_2(
                                "type",
                                "scan_state"),
                        new s6.c_2(
                                "vendor",
                                vendor),
                        new s6.c_2(
                                "state",
                                "scanning")));

                plugin.sendEvent(t6.r_2.Y(
                        new s6.c_2(
                                "type",
                                "devices"),
                        new s6.c_2(
                                "devices",
                                t6.o_2.a)));

                // Mode 2 is ScanSettings.SCAN_MODE_LOW_LATENCY, and the null filter list means
                // every advertising device is reported to the callback.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(2).build();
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

                return s6.h_2.a;
            }
            default -> {
                RingBridgePlugin plugin = this.owner;
                RingSession session = (RingSession) this.argument;
                // A DFU target scan is refused while a device is connected or another DFU session
                // exists; otherwise the session becomes plugin.dfuTarget before scanForDfuTarget
                // runs.
                if (plugin.connectedDeviceId != null || plugin.dfuTarget != null) {
                    i1.c_2.l("Ring session changed");

                    return null;
                }
                plugin.requireBluetoothAdapter();
                plugin.stopScan("cancelled");

                plugin.dfuTarget = session;
                plugin.scanForDfuTarget(session);

                return s6.h_2.a;
            }
        }
    }
}
