package app.ble.sync;

import android.bluetooth.BluetoothGatt;

public final class ConnectionChangeTask
implements Runnable {
    public final RingBridgePlugin owner;
    public final int sessionId;
    public final BluetoothGatt gatt;
    public final int status;
    public final int newState;

    public ConnectionChangeTask(RingBridgePlugin ringPlugin, int n, BluetoothGatt bluetoothGatt, int n2, int n3) {
        this.owner = ringPlugin;
        this.sessionId = n;
        this.gatt = bluetoothGatt;
        this.status = n2;
        this.newState = n3;
    }

    @Override
    public final void run() {
        // Events for an inactive handle never touch the current connection. The handle is closed
        // only when status is 0.
        if (!this.owner.isCurrentX3Gatt(this.gatt, this.sessionId)) {
            if (this.status == 0) {
                try {
                    this.gatt.close();
                } catch (SecurityException securityException) {
                    // missing Bluetooth permission: nothing more can be done with this stale handle
                }
            }
            return;
        }
        if (this.status == 2 && this.newState == 0) {
            // If MTU negotiation cannot start, service discovery starts directly.
            if (this.gatt.requestMtu(247)) return;
            this.gatt.discoverServices();
            return;
        }
        if (this.status == 0 || this.newState != 0) {
            RingSession dfuSession = this.owner.dfuTarget;
            // A drop while entering firmware update leads to a DFU scan instead of an error.
            if (dfuSession != null && dfuSession.state.equals("entering")) {
                this.owner.disconnect();
                this.owner.scanForDfuTarget(dfuSession);
                return;
            }
            // Captured before disconnect() so the error code tells a lost ready link from a setup
            // that never finished.
            boolean bl2 = this.owner.ready;
            this.owner.disconnect();
            String string = bl2 ? "CONNECTION_LOST" : "CONNECTION_FAILED";
            this.owner.sendError(string, "X3 connection closed (" + this.newState + ')');
        }
    }
}
