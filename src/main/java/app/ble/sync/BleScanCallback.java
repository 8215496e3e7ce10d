/*
 * Relays BLE scan events from the scanner's callback thread to the plugin's main handler, so
 * result and failure handling all run there. A single result becomes a kind-1 BatchScanTask and a
 * batch list becomes a kind-2 one. A failure passes its error code into a ScanFailureTask.
 */
package app.ble.sync;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Vendor scan callback. It passes generation, user and start time to every posted task;
 * ScanFailureTask compares these against the plugin's current values.
 */
public final class BleScanCallback extends ScanCallback {
	public final RingBridgePlugin owner;
	public final String vendor;
	public final int generation;
	public final String userId;
	public final long startedAt;

	public BleScanCallback(RingBridgePlugin owner, String vendor, int generation, String userId, long startedAt) {
		this.owner = owner;
		this.vendor = vendor;
		this.generation = generation;
		this.userId = userId;
		this.startedAt = startedAt;
	}

	@Override
	public final void onBatchScanResults(List results) {
		// A null result list throws NullPointerException here, before anything is posted; the
		// single-result path below does the same check.
		results.getClass();
		RingBridgePlugin plugin = owner;
		plugin.mainHandler.post(new BatchScanTask(results, vendor, plugin, generation, userId, startedAt, 2));
	}

	@Override
	public final void onScanFailed(int errorCode) {
		RingBridgePlugin plugin = owner;
		plugin.mainHandler.post(new ScanFailureTask(generation, plugin, userId, startedAt, vendor, errorCode));
	}

	@Override
	public final void onScanResult(int callbackType, ScanResult result) {
		result.getClass();
		RingBridgePlugin owner = this.owner;
		owner.mainHandler.post(new BatchScanTask(result, vendor, owner, generation, userId, startedAt, 1));
	}
}
