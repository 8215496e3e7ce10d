/*
 * Runs one step of the X3 GATT setup, either after service discovery or after a descriptor write,
 * and ignores results for a handle that isCurrentX3Gatt no longer accepts. After discovery it
 * checks for service FFF0 and stores the writable FFF6 characteristic. It then subscribes to FFF7
 * by enabling notification locally and writing that characteristic's configuration descriptor. The
 * result of the descriptor write marks the plugin ready and connected and sends a connection
 * event. Any failure disconnects and sends an error event.
 */
package app.ble.sync;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * One posted GATT step. The constructor used sets kind, and kind decides which result status
 * reports.
 */
public final class GattTask
implements Runnable {
    // 0: descriptor write result, 1: service discovery result
    public final int kind;
    public final int generation;
    public final RingBridgePlugin plugin;
    /**
     * Holds the BluetoothGatt for both kinds; run casts it back.
     */
    public final Object target;
    public final int status;

    public GattTask(RingBridgePlugin plugin, int generation, BluetoothGatt gatt, int status) {
        this.kind = 0;
        this.plugin = plugin;
        this.generation = generation;
        this.target = gatt;
        this.status = status;
    }

    public GattTask(RingBridgePlugin plugin, int generation, BluetoothGatt gatt, int status, GattEventCallback callback) {
        this.kind = 1;
        this.plugin = plugin;
        this.generation = generation;
        this.target = gatt;
        this.status = status;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                RingBridgePlugin ringPlugin = this.plugin;
                int generation = this.generation;
                BluetoothGatt bluetoothGatt = (BluetoothGatt)this.target;
                int status = this.status;
                // Returning once ready is set means a second descriptor result cannot send the
                // connected event again.
                if (!ringPlugin.isCurrentX3Gatt(bluetoothGatt, generation) || ringPlugin.ready) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ringPlugin.disconnect();
                    ringPlugin.sendError("NOTIFICATION_FAILED", "\u65e0\u6cd5\u8ba2\u9605\u6307\u73af\u6570\u636e\u3002");
                    return;
                }
                // ready is set only here, after the subscription write has succeeded, and
                // pollClock restarts as the link becomes usable.
                ringPlugin.ready = true;
                ringPlugin.connected = true;
                ringPlugin.pollClock.reset();
                ringPlugin.sendEvent(MapsKt.mapOf(new Pair[]{new Pair("type", "connection"), new Pair("state", "connected"), new Pair("id", ringPlugin.connectedDeviceId), new Pair("vendor", "x3"), new Pair("address", ringPlugin.pendingAddress)}));
                return;
            }
            case 1: {
                RingBridgePlugin ringPlugin = this.plugin;
                int generation = this.generation;
                BluetoothGatt bluetoothGatt = (BluetoothGatt)this.target;
                int status = this.status;
                if (!ringPlugin.isCurrentX3Gatt(bluetoothGatt, generation)) return;
                BluetoothGattService bluetoothGattService = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                // A failed discovery and a missing FFF0 service are both reported as
                // SERVICE_UNAVAILABLE.
                if (status != BluetoothGatt.GATT_SUCCESS || bluetoothGattService == null) {
                    ringPlugin.disconnect();
                    ringPlugin.sendError("SERVICE_UNAVAILABLE", "\u8be5\u8bbe\u5907\u672a\u63d0\u4f9b X3 \u670d\u52a1 FFF0\u3002");
                    return;
                }
                // 0xC: write or write without response
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"));
                // A characteristic that has neither write property is treated as missing.
                BluetoothGattCharacteristic writeCharacteristic = bluetoothGattCharacteristic != null && (bluetoothGattCharacteristic.getProperties() & 0xC) != 0 ? bluetoothGattCharacteristic : null;
                // 0x30: notify or indicate
                BluetoothGattCharacteristic bluetoothGattCharacteristic2 = bluetoothGattService.getCharacteristic(UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"));
                if (bluetoothGattCharacteristic2 != null && (bluetoothGattCharacteristic2.getProperties() & 0x30) == 0) {
                    bluetoothGattCharacteristic2 = null;
                }
                // 0x2902 is the standard Client Characteristic Configuration descriptor, and
                // writing it turns on notification or indication at the device.
                BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattCharacteristic2 != null ? bluetoothGattCharacteristic2.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) : null;
                if (writeCharacteristic == null || bluetoothGattCharacteristic2 == null || bluetoothGattDescriptor == null) {
                    ringPlugin.disconnect();
                    ringPlugin.sendError("CHARACTERISTIC_UNAVAILABLE", "\u8be5\u8bbe\u5907\u7f3a\u5c11 X3 \u8bfb\u5199\u7279\u5f81 FFF6 / FFF7\u3002");
                    return;
                }
                // Stored only after all three lookups have passed.
                ringPlugin.writeCharacteristic = writeCharacteristic;
                // Notify is preferred, and indicate is used only when the notify bit is absent.
                // For example, properties 0x20 select ENABLE_INDICATION_VALUE, while 0x30 select
                // ENABLE_NOTIFICATION_VALUE.
                byte[] byArray = (bluetoothGattCharacteristic2.getProperties() & 0x10) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                boolean subscribed = false;
                // setCharacteristicNotification only enables delivery on the phone side, so the
                // descriptor write is still needed.
                if (bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic2, true)) {
                    // From API 33, writeDescriptor takes the value and returns a status code, with
                    // 0 meaning success. Older releases read the value set on the descriptor and
                    // return a boolean.
                    if (Build.VERSION.SDK_INT >= 33) {
                        subscribed = bluetoothGatt.writeDescriptor(bluetoothGattDescriptor, byArray) == 0;
                    } else {
                        bluetoothGattDescriptor.setValue(byArray);
                        subscribed = bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
                    }
                }
                // True only means the write was started; its outcome is what kind 0 handles.
                if (subscribed) return;
                ringPlugin.disconnect();
                ringPlugin.sendError("NOTIFICATION_FAILED", "\u65e0\u6cd5\u8ba2\u9605\u6307\u73af\u6570\u636e\u3002");
                return;
            }
        }
    }
}
