/*
 * Receives Android GATT callbacks for one connection, tagged with the connectionId given at
 * construction, and posts each event as a task on the plugin's main handler, so the handling runs
 * on that handler's thread. Each event type becomes its own task: notification, write completion,
 * connection state change, descriptor write, MTU change or service discovery. Each task carries
 * the gatt object and the id, which lets a task such as CharacteristicWriteTask ignore events from
 * another connection. Notification bytes are copied and stamped with the arrival time and
 * measureTick.
 */
package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;

import b3.WatchdogTask;

public final class GattEventHandler extends BluetoothGattCallback {
    public final int connectionId;
    public final RingPlugin device;

    public GattEventHandler(RingPlugin device, int connectionId) {
        this.device = device;
        this.connectionId = connectionId;
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Calling getClass on each argument throws NullPointerException right away if a null
        // argument arrives.
        gatt.getClass();
        characteristic.getClass();
        // From API 33 on, the overload that receives the value handles notifications.
        if (Build.VERSION.SDK_INT < 33) {
            byte[] value = characteristic.getValue();
            if (value == null) {
                return;
            }
            // The characteristic keeps one stored value array, so a copy is posted rather than the
            // live array.
            byte[] clone = (byte[]) value.clone();
            if (clone == null) {
                return;
            }
            long nowMs = System.currentTimeMillis();
            // measureTick is read on the callback's thread, so the task sees the value from when
            // the notification arrived, not from when it runs.
            long measureTick = this.device.measureTick;
            Handler handler = this.device.mainHandler;
            int connectionToken = this.connectionId;
            // The last argument 0 marks this older path. The value-carrying overload passes 1.
            CharacteristicChangedTask task = new CharacteristicChangedTask(this.device, connectionToken, gatt, clone, nowMs, measureTick, 0);
            handler.post(task);
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        gatt.getClass();
        characteristic.getClass();
        this.device.mainHandler.post(new CharacteristicWriteTask(this.device, this.connectionId, gatt, characteristic, status));
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        gatt.getClass();
        this.device.mainHandler.post(new GattDisconnectTask(this.device, this.connectionId, gatt, newState, status));
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        gatt.getClass();
        descriptor.getClass();
        this.device.mainHandler.post(new GattTask(this.device, this.connectionId, gatt, status));
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        gatt.getClass();
        this.device.mainHandler.post(new WatchdogTask(this.connectionId, (Object) this.device, (Object) gatt, 5));
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        gatt.getClass();
        // Unlike the descriptor-write task, the service-discovery GattTask also receives this
        // handler.
        this.device.mainHandler.post(new GattTask(this.device, this.connectionId, gatt, status, this));
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        gatt.getClass();
        characteristic.getClass();
        value.getClass();
        // The copy gives the posted task its own array, independent of the caller's.
        byte[] clone = (byte[]) value.clone();
        long nowMs = System.currentTimeMillis();
        long measureTick = this.device.measureTick;
        Handler handler = this.device.mainHandler;
        int connectionToken = this.connectionId;
        CharacteristicChangedTask task = new CharacteristicChangedTask(this.device, connectionToken, gatt, clone, nowMs, measureTick, 1);
        handler.post(task);
    }
}
