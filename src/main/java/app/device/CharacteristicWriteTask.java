/*
 * Runs on the main handler after a GATT characteristic write completes, and releases the plugin's
 * single in-flight write slot when the write passes the FFF6 check. A nonzero status drops every
 * queued write and reports the failure. A zero status sends the next queued write, so writes go
 * out one at a time in queue order.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Set;
import java.util.UUID;

public final class CharacteristicWriteTask implements Runnable {
    public final BluetoothGattCharacteristic characteristic;
    public final int connectionId;
    public final RingPlugin device;
    public final BluetoothGatt gatt;
    public final int status;

    public CharacteristicWriteTask(RingPlugin device, int connectionId, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.device = device;
        this.connectionId = connectionId;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.status = status;
    }

    @Override
    public final void run() {
        Set<String> set = RingPlugin.supportedMethods;
        RingPlugin ringPlugin = this.device;
        BluetoothGatt bluetoothGatt = this.gatt;
        // A completion from another gatt object or an older connection id is ignored, so it cannot
        // release the current write slot or change the queue.
        if (ringPlugin.isActiveGatt(bluetoothGatt, this.connectionId)) {
            BluetoothGattCharacteristic characteristic = this.characteristic;
            // Only completed writes on the FFF6 characteristic advance the write queue.
            if (d7.h_2.a(characteristic.getUuid(), UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"))) {
                ringPlugin.writeInFlight = false;
                int status = this.status;
                if (status != 0) {
                    ringPlugin.writeQueue.clear();
                    ringPlugin.onWriteFailed();
                    return;
                }
                ringPlugin.pumpWriteQueue();
            }
        }
    }
}
