package app.ble.sync;

import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Hands vendor-scan results to RingBridgePlugin.onDeviceFound on the main thread: kind 1 one
 * result, kind 2 a batch, each with the generation, user and scan id of the scan that found it.
 */
public final class BatchScanTask implements Runnable {
	public final Object results;
	public final String vendor;
	public final RingBridgePlugin plugin;
	public final int generation;
	public final String userId;
	public final long scanId;
	public final int kind;

	public BatchScanTask(Object results, String vendor, RingBridgePlugin plugin, int generation, String userId, long scanId, int kind) {
		this.results = results;
		this.vendor = vendor;
		this.plugin = plugin;
		this.generation = generation;
		this.userId = userId;
		this.scanId = scanId;
		this.kind = kind;
	}

	@Override
	public final void run() {
		if (kind == 1) {
			RingBridgePlugin.onDeviceFound(vendor, plugin, generation, userId, scanId, (ScanResult) results);
			return;
		}
		for (Object result : (List) results) {
			RingBridgePlugin.onDeviceFound(vendor, plugin, generation, userId, scanId, (ScanResult) result);
		}
	}
}
