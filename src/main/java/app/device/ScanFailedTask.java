/*
 * Handles a vendor scan failure on the main thread. If the failure belongs to the current scan, it
 * stops scanning and emits a SCAN_FAILED error that names the vendor and the error code.
 */
package app.device;

import java.util.Locale;

public final class ScanFailedTask implements Runnable {
	public final int generation;
	public final RingPlugin owner;
	public final String userId;
	public final long startedAt;
	public final String vendor;
	public final int errorCode;

	public ScanFailedTask(int generation, RingPlugin owner, String userId, long startedAt, String vendor, int errorCode) {
		this.generation = generation;
		this.owner = owner;
		this.userId = userId;
		this.startedAt = startedAt;
		this.vendor = vendor;
		this.errorCode = errorCode;
	}

	@Override
	public final void run() {
		int generation = this.generation;
		RingPlugin ringPlugin = this.owner;
		String userId = this.userId;
		long startedAt = this.startedAt;
		String vendor = this.vendor;
		int errorCode = this.errorCode;
		// Only report failures of the scan that is still current
		if (generation == ringPlugin.generation && d7.h_2.a(userId, ringPlugin.userId) && ringPlugin.scanClock.isCurrent(startedAt)) {
			// The scan is stopped with the reason "error" before the error is emitted.
			ringPlugin.stopScan("error");
			Locale locale = Locale.ROOT;
			locale.getClass();
			// Locale.ROOT keeps case mapping independent of the device language. For example,
			// vendor "x3" with code 2 gives "X3 scan failed (2)".
			String upperVendor = vendor.toUpperCase(locale);
			upperVendor.getClass();
			ringPlugin.emitError("SCAN_FAILED", upperVendor + " scan failed (" + errorCode + ")");
		}
	}
}
