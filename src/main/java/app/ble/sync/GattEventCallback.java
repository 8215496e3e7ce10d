/*
 * Receives Android GATT callbacks off the main thread and reposts each one to the plugin's main
 * handler as a task, so connection state is only touched there. Every task carries this callback's
 * generation number, which lets the receiving code ignore events from a connection that has since
 * been replaced. Before posting, notification bytes are cloned and stamped with the arrival time
 * and the current measurementToken. The posted task therefore holds the values as they were when
 * the callback fired, not when it runs.
 */
package app.ble.sync;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import app.evletro.EvleTroTask;

public final class GattEventCallback extends BluetoothGattCallback {
    public final RingBridgePlugin plugin;
    public final int generation;

    public GattEventCallback(RingBridgePlugin ringBridgePlugin, int id) {
        this.plugin = ringBridgePlugin;
        this.generation = id;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Calling getClass() on each argument throws NullPointerException straight away for a null
        // argument.
        gatt.getClass();
        characteristic.getClass();
        value.getClass();
        // The clone keeps this notification's bytes for the task. Timestamp and token are read
        // now, at arrival.
        byte[] copy = value.clone();
        long currentTimeMillis = System.currentTimeMillis();
        long token = this.plugin.measurementToken;
        RingBridgePlugin ringBridgePlugin = this.plugin;
        ringBridgePlugin.mainHandler.post(new NotificationTask(ringBridgePlugin, this.generation, gatt, copy, currentTimeMillis, token, 1));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] copy;
        gatt.getClass();
        characteristic.getClass();
        // From API 33 the value arrives through the three-argument overload instead
        if (Build.VERSION.SDK_INT < 33) {
            byte[] value = characteristic.getValue();
            // A characteristic with no cached value produces no task.
            if (value == null || (copy = value.clone()) == null) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            long token = this.plugin.measurementToken;
            RingBridgePlugin ringBridgePlugin = this.plugin;
            ringBridgePlugin.mainHandler.post(new NotificationTask(ringBridgePlugin, this.generation, gatt, copy, currentTimeMillis, token, 0));
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        gatt.getClass();
        characteristic.getClass();
        this.plugin.mainHandler.post(new CharacteristicWriteTask(this.plugin, this.generation, gatt, characteristic, status));
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        gatt.getClass();
        this.plugin.mainHandler.post(new ConnectionChangeTask(this.plugin, this.generation, gatt, newState, status));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        gatt.getClass();
        descriptor.getClass();
        // Descriptor writes and service discovery share the GattTask type. Discovery uses the
        // constructor overload that also takes this callback.
        this.plugin.mainHandler.post(new GattTask(this.plugin, this.generation, gatt, status));
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        gatt.getClass();
        // The new MTU and status are not forwarded. Only the fact of the change reaches the
        // plugin, as dispatch action 6.
        this.plugin.mainHandler.post(new EvleTroTask(this.generation, this.plugin, gatt, 6));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        gatt.getClass();
        this.plugin.mainHandler.post(new GattTask(this.plugin, this.generation, gatt, status, this));
    }
}
