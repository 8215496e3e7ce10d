/*
 * Function0 task that connects to a ring. It stops scanning and drops any previous connection, then
 * records the id, address, user and vendor on the plugin. It announces the connecting state and
 * schedules polling. Finally it connects through the SDK BluetoothHelper for vendor "sr", or
 * through a direct GATT connection for "x3".
 */
package app.ble.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectTask implements Function0 {
    public final RingBridgePlugin owner;

    public final String vendor;

    public final String id;

    public final String address;

    public ConnectTask(RingBridgePlugin owner, String vendor, String id, String address) {
        this.owner = owner;
        this.vendor = vendor;
        this.id = id;
        this.address = address;
    }

    @Override
    public Object invoke() {
        BluetoothHelper helper = null;
        RingBridgePlugin plugin = this.owner;
        plugin.stopScan("connecting");

        plugin.disconnect();

        if (Intrinsics.areEqual(vendor, "sr")) {
            helper = plugin.getOrCreateHelper();
        } else {
            helper = null;
        }
        BluetoothAdapter bluetoothAdapter = null;
        if (Intrinsics.areEqual(vendor, "x3")) {
            bluetoothAdapter = plugin.requireBluetoothAdapter();
        }
        // Plugin state is set and the event sent before the connection attempt, so a failure after
        // this point is undone by disconnect() in the catch. The batch and record counters restart
        // at 0 for the new connection.
        plugin.connectedDeviceId = id;
        plugin.pendingAddress = address;
        plugin.connectedUserId = plugin.userId;
        plugin.vendor = vendor;
        plugin.receivedBatches = 0;
        plugin.receivedRecords = 0;
        plugin.sendEvent(MapsKt.mapOf(
                new Pair("type", "connection"),
                new Pair("state", "connecting"),
                new Pair("id", id),
                new Pair("vendor", vendor)
        ));

        plugin.schedulePoll();

        try {
            if (helper != null) {
                helper.connectDev(address, "");
            } else {

                // For a vendor other than "sr" or "x3" the adapter is null, so getClass() throws
                // NullPointerException; the catch then disconnects and rethrows it.
                bluetoothAdapter.getClass();

                int generation = plugin.sessionGeneration;
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

                Context ctx = plugin.context;

                // autoConnect is false, and transport 2 is BluetoothDevice.TRANSPORT_LE; the
                // GattEventCallback is bound to the current sessionGeneration.
                BluetoothGatt gatt = device.connectGatt(
                        ctx,
                        false,
                        new GattEventCallback(plugin, generation),
                        BluetoothDevice.TRANSPORT_LE);

                if (gatt == null) {
                    throw new IllegalStateException("GATT unavailable");
                }
                plugin.gatt = gatt;
            }

            return Unit.INSTANCE;

        } catch (Exception error) {

            plugin.disconnect();
            throw error;
        }
    }
}
