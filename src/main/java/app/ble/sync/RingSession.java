/*
 * Mutable state for one firmware-update session. Its id, vendor and address are fixed at
 * construction, and state starts as "entering". DfuProgressListener acts only while state is
 * "uploading", updating uploadTicks, progress and dfuController.
 */
package app.ble.sync;

import no.nordicsemi.android.dfu.DfuServiceController;

public final class RingSession {
    public final String address;

    public final String id;
    public DfuServiceController dfuController;

    public String firmwarePath;

    public String state;
    public int uploadTicks;

    public int progress;
    public int retryCount;

    public final String vendor;
    public int attempts;

    public RingScanCallback callback;

    public RingSession(String id, String vendor, String address) {
        this.id = id;
        this.vendor = vendor;
        this.address = address;
        this.state = "entering";
    }
}
