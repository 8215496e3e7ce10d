/*
 * Switches the plugin to a new ring connection. It stops scanning, drops any existing connection,
 * records the device, vendor and user on the plugin, emits a connecting event and calls
 * scheduleAckTimeout, then connects. The "sr" vendor connects through the SDK helper; otherwise
 * the Bluetooth adapter opens a GATT connection. If connecting throws, the plugin is disconnected
 * and the error is rethrown.
 */
package app.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

import java.util.Map;
import java.util.Set;

public final class ConnectTask implements c7.a_2 {

	public final RingPlugin owner;
	public final String vendor;
	public final String deviceId;
	public final String address;

	public ConnectTask(RingPlugin owner, String vendor, String deviceId, String address) {
		this.owner = owner;
		this.vendor = vendor;
		this.deviceId = deviceId;
		this.address = address;
	}

	@Override
	public final Object b() {
		RingPlugin owner = this.owner;
		String vendor = this.vendor;
		String deviceId = this.deviceId;
		String address = this.address;
		Set set = RingPlugin.supportedMethods;
		owner.stopScan("connecting");
		// Both calls run before the fields below are overwritten, so teardown happens before the
		// new device is recorded.
		owner.disconnect();

		// 如果 vendor 是 "sr"，则获取 helper，否则返回 null
		BluetoothHelper helper = null;
		if (d7.h_2.a(vendor, "sr")) {
			helper = owner.requireHelper();
		}

		// 如果 vendor 是 "x3"，则获取 bluetoothAdapter，否则返回 null
		BluetoothAdapter bluetoothAdapter = null;
		if (d7.h_2.a(vendor, "x3")) {
			bluetoothAdapter = owner.requireBluetoothAdapter();
		}

		owner.deviceId = deviceId;
		owner.deviceAddress = address;
		// The user is copied from the current userId, and both counters restart at zero for each
		// connection.
		owner.connectedUserId = owner.userId;
		owner.vendor = vendor;
		owner.receivedBatches = 0;
		owner.receivedRecords = 0;

		// 发送连接信息
		s6.c_2[] pairs = new s6.c_2[4];
		pairs[0] = new s6.c_2("type", "connection");
		pairs[1] = new s6.c_2("state", "connecting");
		pairs[2] = new s6.c_2("id", deviceId);
		pairs[3] = new s6.c_2("vendor", vendor);
		Map map = t6.r_2.Y(pairs);
		owner.emit(map);

		owner.scheduleAckTimeout();

		try {
			if (helper != null) {
				// On this path bluetoothGatt is not set.
				helper.connectDev(address, "");
			} else {
				BluetoothAdapter bluetoothAdapter2 = (BluetoothAdapter) bluetoothAdapter;
				int generation = owner.generation;
				BluetoothDevice device = bluetoothAdapter2.getRemoteDevice(address);
				Context context = owner.context;
				if (context == null) {
					d7.h_2.c("context");
					throw null;
				}
				GattCallback callback = new GattCallback(owner, generation);
				// 创建GATT连接
				BluetoothGatt gatt = device.connectGatt(context, false, callback, 2);
				if (gatt == null) throw new IllegalStateException("GATT unavailable");
				owner.bluetoothGatt = gatt;
			}
		} catch (Exception error) {
			owner.disconnect();
			throw error;
		}
		return s6.h_2.a;
	}
}
