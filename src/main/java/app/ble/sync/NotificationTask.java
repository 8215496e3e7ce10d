/*
 * Puts one X3 notification packet into a posted Runnable. The values captured when it arrived
 * reach onX3Packet unchanged, however late the task runs: the gatt handle, generation, bytes,
 * arrival time and measurement token.
 */
package app.ble.sync;

import android.bluetooth.BluetoothGatt;

/**
 * Runs onX3Packet on the handler thread with the generation, data and times captured when the
 * packet arrived. Both kinds make the identical call.
 */
public final class NotificationTask implements Runnable {
	public final int kind;
	public final RingBridgePlugin owner;
	/**
	 * Generation and gatt are passed on together unchanged; this task checks neither of them.
	 */
	public final int generation;
	public final BluetoothGatt gatt;
	public final byte[] data;
	public final long receivedAt;
	public final long measurementToken;

	public NotificationTask(RingBridgePlugin ringPlugin, int generation, BluetoothGatt bluetoothGatt, byte[] data, long receivedAt, long measurementToken, int kind) {
		this.kind = kind;
		this.owner = ringPlugin;
		this.generation = generation;
		this.gatt = bluetoothGatt;
		// The constructor stores the array it is given and does not copy it.
		this.data = data;
		this.receivedAt = receivedAt;
		this.measurementToken = measurementToken;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				long receivedAt = this.receivedAt;
				long measurementToken = this.measurementToken;
				RingBridgePlugin.onX3Packet(owner, generation, gatt, data, receivedAt, measurementToken);
				return;
			}
			default: {
				long receivedAt = this.receivedAt;
				long measurementToken = this.measurementToken;
				RingBridgePlugin.onX3Packet(owner, generation, gatt, data, receivedAt, measurementToken);
				return;
			}
		}
	}
}
