/*
 * Handles one connection-state change for a GATT handle and acts only if that handle and
 * generation are still current for the owning plugin. A successful connect starts an MTU request,
 * or service discovery if that request cannot start. A disconnect or failed status either restarts
 * the scan for a DFU target or tears down the link and reports an error.
 */
package app.ble.sync;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class ConnectionChangeTask
implements Runnable {
    public final RingBridgePlugin owner;
    public final int generation;
    public final BluetoothGatt gatt;
    public final int newState;
    public final int status;

    public ConnectionChangeTask(RingBridgePlugin ringPlugin, int generation, BluetoothGatt bluetoothGatt, int newState, int status) {
        this.owner = ringPlugin;
        this.generation = generation;
        this.gatt = bluetoothGatt;
        this.newState = newState;
        this.status = status;
    }

    @Override
    public final void run() {
        // Events for an inactive handle never touch the current connection. The handle is closed
        // only once it is disconnected.
        if (!this.owner.isCurrentX3Gatt(this.gatt, this.generation)) {
            if (this.newState == BluetoothProfile.STATE_DISCONNECTED) {
                try {
                    this.gatt.close();
                } catch (SecurityException securityException) {
                    // missing Bluetooth permission: nothing more can be done with this stale handle
                }
            }
            return;
        }
        if (this.newState == BluetoothProfile.STATE_CONNECTED && this.status == BluetoothGatt.GATT_SUCCESS) {
            // Service discovery starts here only when requestMtu refuses to start the request.
            if (this.gatt.requestMtu(247)) return;
            this.gatt.discoverServices();
            return;
        }
        // A non-success status counts as a failure even when newState reports connected.
        if (this.newState == BluetoothProfile.STATE_DISCONNECTED || this.status != BluetoothGatt.GATT_SUCCESS) {
            RingSession dfuSession = this.owner.dfuTarget;
            if (dfuSession != null && dfuSession.state.equals("entering")) {
                this.owner.disconnect();
                this.owner.scanForDfuTarget(dfuSession);
                return;
            }
            // Read before disconnect() so the error code shows whether setup had already finished.
            boolean wasReady = this.owner.ready;
            this.owner.disconnect();
            this.owner.sendError(wasReady ? "CONNECTION_LOST" : "CONNECTION_FAILED", "X3 connection closed (" + this.status + ')');
        }
    }
}
