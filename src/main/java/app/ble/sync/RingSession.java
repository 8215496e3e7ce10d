/*
 * Mutable state for one firmware-update session. Its id, ringAddress and zipPath are fixed at
 * construction, and state starts as "entering". DfuProgressListener acts only while state is
 * "uploading", updating uploadTicks, progress and dfuController.
 */
package app.ble.sync;

import no.nordicsemi.android.dfu.DfuServiceController;

public final class RingSession {
    public final String zipPath;

    public final String id;
    public DfuServiceController dfuController;

    public String dfuAddress;

    public String state;
    public int uploadTicks;

    public int progress;
    public int dfuRssi;

    public final String ringAddress;
    public int attempts;

    public RingScanCallback callback;

    public RingSession(String id, String ringAddress, String zipPath) {
        this.id = id;
        this.ringAddress = ringAddress;
        this.zipPath = zipPath;
        this.state = "entering";
    }
}
