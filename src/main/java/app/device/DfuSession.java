package app.device;

import no.nordicsemi.android.dfu.DfuServiceController;

/**
 * State of one firmware update. Address must be non-null, and state starts at "entering".
 */
public final class DfuSession {
	public final String address;
	public final String name;
	public final String firmware;
	public DfuServiceController controller;
	public String state;
	public ScanListener scanListener;
	/** Address of the best "dfu" device the search has heard; null until one is heard. */
	public String candidateAddress;
	public String errorCode;
	public int attempts;
	public int progress;
	/**
	 * Incremented on every DFU event of an uploading session. Each WatchdogTask carries the value
	 * at the time it was armed.
	 */
	public int watchdogToken;
	public int generation;

	public DfuSession(String address, String name, String firmware) {
		if (address == null) {
			throw new NullPointerException();
		}
		this.address = address;
		this.name = name;
		this.firmware = firmware;
		this.state = "entering";
	}
}
