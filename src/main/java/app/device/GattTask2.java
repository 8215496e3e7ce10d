package app.device;

import android.bluetooth.BluetoothGatt;

/**
 * Runs onRingPacket on the handler thread with the generation, data and times captured when the
 * packet arrived. Both kinds make the identical call.
 */
public final class GattTask2 implements Runnable {
	public final int kind;
	public final RingPlugin owner;
	public final int generation;
	public final BluetoothGatt gatt;
	public final byte[] data;
	public final long receivedAt;
	public final long connectedAt;

	public GattTask2(RingPlugin ringPlugin, int generation, BluetoothGatt bluetoothGatt, byte[] data, long receivedAt, long connectedAt, int kind) {
		this.kind = kind;
		this.owner = ringPlugin;
		this.generation = generation;
		this.gatt = bluetoothGatt;
		this.data = data;
		this.receivedAt = receivedAt;
		this.connectedAt = connectedAt;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				long receivedAt = this.receivedAt;
				long connectedAt = this.connectedAt;
				RingPlugin.onRingPacket(owner, generation, gatt, data, receivedAt, connectedAt);
				return;
			}
			default: {
				long receivedAt = this.receivedAt;
				long connectedAt = this.connectedAt;
				RingPlugin.onRingPacket(owner, generation, gatt, data, receivedAt, connectedAt);
				return;
			}
		}
	}
}
