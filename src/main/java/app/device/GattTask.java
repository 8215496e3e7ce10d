package app.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.UUID;

/**
 * One posted GATT step. The constructor used sets kind, and kind decides what status, target and
 * reason mean.
 */
public final class GattTask
implements Runnable {
    // 0: descriptor write result, 1: service discovery result, 2: sync timeout check
    public final int kind;
    public final int status;
    public final RingPlugin device;
    public final Object target;
    public final int reason;

    /**
     * Sync timeout check. When it runs, status is compared with the plugin generation and reason
     * with the protocol's current command.
     */
    public GattTask(int status, RingPlugin device, DeviceProtocol target, int reason) {
        this.kind = 2;
        this.status = status;
        this.device = device;
        this.target = target;
        this.reason = reason;
    }

    public GattTask(RingPlugin device, int status, BluetoothGatt gatt, int reason) {
        this.kind = 0;
        this.device = device;
        this.status = status;
        this.target = gatt;
        this.reason = reason;
    }

    public GattTask(RingPlugin device, int status, BluetoothGatt gatt, int reason, GattEventHandler _handler) {
        this.kind = 1;
        this.device = device;
        this.status = status;
        this.target = gatt;
        this.reason = reason;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                RingPlugin ringPlugin = this.device;
                int n = this.status;
                DeviceProtocol deviceProtocol = (DeviceProtocol)this.target;
                int n2 = this.reason;
                // Any mismatch means a newer generation or session exists, syncing stopped, or the
                // command moved on, so a late timeout does nothing.
                if (n != ringPlugin.generation || ringPlugin.syncSession != deviceProtocol || !deviceProtocol.syncing || deviceProtocol.currentCommand() != n2) return;
                ringPlugin.failSync("SYNC_TIMEOUT");
                return;
            }
            case 0: {
                RingPlugin ringPlugin = this.device;
                int n = this.status;
                BluetoothGatt bluetoothGatt = (BluetoothGatt)this.target;
                int n3 = this.reason;
                // Drops callbacks for a GATT handle that is no longer active, and repeated
                // completions once the subscription is in place.
                if (!ringPlugin.isActiveGatt(bluetoothGatt, n) || ringPlugin.characteristicReady) return;
                if (n3 != 0) {
                    ringPlugin.disconnect();
                    ringPlugin.emitError("NOTIFICATION_FAILED", "\u65e0\u6cd5\u8ba2\u9605\u6307\u73af\u6570\u636e\u3002");
                    return;
                }
                // The connection is marked usable only here, after a successful descriptor write.
                ringPlugin.characteristicReady = true;
                ringPlugin.connected = true;
                ringPlugin.sessionClock.disarm();
                ringPlugin.emit(t6.r_2.Y(new s6.c_2[]{new s6.c_2("type", "connection"), new s6.c_2("state", "connected"), new s6.c_2("id", ringPlugin.deviceId), new s6.c_2("vendor", "x3"), new s6.c_2("address", ringPlugin.deviceAddress)}));
                return;
            }
            case 1: {
                RingPlugin ringPlugin = this.device;
                int n = this.status;
                BluetoothGatt bluetoothGatt = (BluetoothGatt)this.target;
                int n3 = this.reason;
                if (!ringPlugin.isActiveGatt(bluetoothGatt, n)) return;
                // 0000fff0-...-00805f9b34fb is the 16-bit UUID FFF0 expanded on the Bluetooth base
                // UUID.
                BluetoothGattService bluetoothGattService = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (n3 != 0 || bluetoothGattService == null) {
                    ringPlugin.disconnect();
                    ringPlugin.emitError("SERVICE_UNAVAILABLE", "\u8be5\u8bbe\u5907\u672a\u63d0\u4f9b X3 \u670d\u52a1 FFF0\u3002");
                    return;
                }
                // 0xC: write or write without response
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"));
                BluetoothGattCharacteristic writeCharacteristic = bluetoothGattCharacteristic != null && (bluetoothGattCharacteristic.getProperties() & 0xC) != 0 ? bluetoothGattCharacteristic : null;
                // 0x30: notify or indicate
                BluetoothGattCharacteristic bluetoothGattCharacteristic2 = bluetoothGattService.getCharacteristic(UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"));
                if (bluetoothGattCharacteristic2 != null && (bluetoothGattCharacteristic2.getProperties() & 0x30) == 0) {
                    bluetoothGattCharacteristic2 = null;
                }
                // 2902 is the standard Client Characteristic Configuration descriptor. Without it
                // the device cannot be told to send updates.
                BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattCharacteristic2 != null ? bluetoothGattCharacteristic2.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) : null;
                if (writeCharacteristic == null || bluetoothGattCharacteristic2 == null || bluetoothGattDescriptor == null) {
                    ringPlugin.disconnect();
                    ringPlugin.emitError("CHARACTERISTIC_UNAVAILABLE", "\u8be5\u8bbe\u5907\u7f3a\u5c11 X3 \u8bfb\u5199\u7279\u5f81 FFF6 / FFF7\u3002");
                    return;
                }
                ringPlugin.writeCharacteristic = writeCharacteristic;
                // Notification is preferred when both are offered. 0x10 is notify and 0x20 is
                // indicate.
                byte[] byArray = (bluetoothGattCharacteristic2.getProperties() & 0x10) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                boolean subscribed = false;
                // setCharacteristicNotification only enables local delivery. The descriptor write
                // is what asks the device to start sending.
                if (bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic2, true)) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // From API 33 the call returns a status code, and 0 means the write was
                        // issued.
                        subscribed = bluetoothGatt.writeDescriptor(bluetoothGattDescriptor, byArray) == 0;
                    } else {
                        bluetoothGattDescriptor.setValue(byArray);
                        subscribed = bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
                    }
                }
                // Success here only means the write was issued. Its outcome is handled later by
                // the descriptor write result step.
                if (subscribed) return;
                ringPlugin.disconnect();
                ringPlugin.emitError("NOTIFICATION_FAILED", "\u65e0\u6cd5\u8ba2\u9605\u6307\u73af\u6570\u636e\u3002");
                return;
            }
        }
    }
}
