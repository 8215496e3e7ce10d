/*
 * Starts one of two scans, depending on kind. Kind 0 begins a vendor device scan for the signed-in
 * user: it resets scan state, emits scan-state and device-list events and posts a 15-second
 * timeout. Any other kind starts a firmware-update search for the DfuSession in payload, but only
 * when no device id is set and no firmware session exists.
 */
package app.device;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;

import i1.Logger;

public final class StartScanTask implements c7.a_2 {
	public final int kind;
	public final RingPlugin owner;
	public final Object payload;

	public StartScanTask(RingPlugin owner, Object payload, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.payload = payload;
	}

	@Override
	public final Object b() {
		switch (kind) {
			case 0: {
				RingPlugin owner = this.owner;
				String str = (String) payload;
				if (owner.userId != null) {
					BluetoothLeScanner bluetoothLeScanner = owner.requireBluetoothAdapter().getBluetoothLeScanner();
					if (bluetoothLeScanner == null) {
						// A missing LE scanner is reported before any plugin state changes.
						throw new ScanUnavailableException();
					}
					owner.stopScan("cancelled");
					owner.scannedDevices.clear();
					owner.discoveredDevices.clear();
					// The start time, generation and user id are captured once and shared by the
					// callback and the timeout task, so both refer to this scan.
					long startedAt = owner.scanClock.now();
					int generation = owner.generation;
					String userId = owner.userId;
					ScanResultCallback callback = new ScanResultCallback(owner, str, generation, userId, startedAt);
					owner.scanCallback = callback;
					owner.scanning = true;
					owner.scanVendor = str;
					owner.emit(t6.r_2.Y(new s6.c_2("type", "scan_state"), new s6.c_2("vendor", str), new s6.c_2("state", "scanning")));
					s6.c_2[] pairArray = new s6.c_2[2];
					pairArray[0] = new s6.c_2("type", "devices");
					t6.o_2 emptyList = t6.o_2.a;
					pairArray[1] = new s6.c_2("devices", emptyList);
					owner.emit(t6.r_2.Y(pairArray));
					// Mode 2 is ScanSettings.SCAN_MODE_LOW_LATENCY; the null filter list reports
					// every advertising device.
					ScanSettings settings = new ScanSettings.Builder().setScanMode(2).build();
					try {
						bluetoothLeScanner.startScan(null, settings, callback);
					}
					catch (Exception exception) {
						owner.stopScan("error");
						throw exception;
					}
					owner.mainHandler.postDelayed(new ScanTimeoutTask(generation, owner, userId, startedAt, 1), 15000L);
					return s6.h_2.a;
				} else {
					Logger.warn("Sign in first");
					return null;
				}
			}
			default: {
				RingPlugin ringPlugin = owner;
				DfuSession dfuSession = (DfuSession) payload;
				if (ringPlugin.deviceId != null || ringPlugin.firmwareSession != null) {
					Logger.warn("Ring session changed");
					return null;
				} else {
					// Called only for its check; the adapter itself is not used here.
					ringPlugin.requireBluetoothAdapter();
					ringPlugin.stopScan("cancelled");
					ringPlugin.firmwareSession = dfuSession;
					ringPlugin.startDfuScan(dfuSession);
					return s6.h_2.a;
				}
			}
		}
	}
}
