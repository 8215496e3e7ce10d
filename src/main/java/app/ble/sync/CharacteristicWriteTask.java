/*
 * Handles a finished characteristic write on the main handler, either advancing the plugin's
 * outgoing packet queue or abandoning it. Writes reported from an older connection generation, or
 * to any other characteristic, are ignored.
 */
package app.ble.sync;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class CharacteristicWriteTask implements Runnable {
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final int status;
    public final RingBridgePlugin plugin;
    public final int generation;

    public CharacteristicWriteTask(RingBridgePlugin plugin, int generation, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.plugin = plugin;
        this.generation = generation;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.status = status;
    }

    @Override
    public final void run() {
        RingBridgePlugin ringBridgePlugin = this.plugin;
        // Only writes to the fff6 characteristic drive the queue, and isCurrentX3Gatt filters out
        // callbacks from a replaced connection. writeInFlight is cleared before either branch.
        if (ringBridgePlugin.isCurrentX3Gatt(this.gatt, this.generation) && Intrinsics.areEqual(this.characteristic.getUuid(), UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"))) {
            ringBridgePlugin.writeInFlight = false;
            // Status 0 is GATT success and sends the next packet. Any other status drops every
            // queued packet before reporting the failure.
            if (this.status != 0) {
                ringBridgePlugin.outgoingQueue.clear();
                ringBridgePlugin.onWriteFailed();
            } else {
                ringBridgePlugin.writeNextPacket();
            }
        }
    }
}
