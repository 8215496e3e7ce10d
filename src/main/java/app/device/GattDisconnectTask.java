package app.device;

import android.bluetooth.BluetoothGatt;

public final class GattDisconnectTask
implements Runnable {
    public final RingPlugin owner;
    public final int sessionId;
    public final BluetoothGatt gatt;
    public final int status;
    public final int newState;

    public GattDisconnectTask(RingPlugin ringPlugin, int n, BluetoothGatt bluetoothGatt, int n2, int n3) {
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
        if (!this.owner.isActiveGatt(this.gatt, this.sessionId)) {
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
            DfuSession dfuSession = this.owner.firmwareSession;
            // A drop while entering firmware update leads to a DFU scan instead of an error.
            if (dfuSession != null && dfuSession.state.equals("entering")) {
                this.owner.disconnect();
                this.owner.startDfuScan(dfuSession);
                return;
            }
            // Captured before disconnect() so the error code tells a lost ready link from a setup
            // that never finished.
            boolean bl2 = this.owner.characteristicReady;
            this.owner.disconnect();
            String string = bl2 ? "CONNECTION_LOST" : "CONNECTION_FAILED";
            this.owner.emitError(string, "X3 connection closed (" + this.newState + ')');
        }
    }
}
