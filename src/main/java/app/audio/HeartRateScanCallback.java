/*
 * Collects scan results into HeartRateDiscovery.devices and ends the discovery when the scan
 * fails.
 */
package app.audio;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.Objects;

public final class HeartRateScanCallback extends ScanCallback {
    public final HeartRateDiscovery discovery;

    public HeartRateScanCallback(final HeartRateDiscovery discovery) {
        this.discovery = discovery;
    }

    @Override public void onScanResult(final int callbackType, final ScanResult result) {
        Objects.requireNonNull(result);
        // Results that arrive after finishScan has cleared scanner are ignored.
        if (discovery.scanner == null) return;
        final ScanRecord record = result.getScanRecord();
        // The advertised name is tried first, then the device's own name.
        String name = record == null ? null : record.getDeviceName();
        if (name == null) {
            // Reading the device name may be refused without the Bluetooth permission.
            try {
                name = result.getDevice().getName();
            } catch (Throwable ignored) {
                name = null;
            }
        }
        // Unnamed devices are stored with an empty name.
        discovery.devices.put(result.getDevice().getAddress(), name != null ? name : "");
    }

    /**
     * Every failure code is reported the same way, as SCAN_FAILED.
     */
    @Override public void onScanFailed(final int errorCode) {
        discovery.finishScan("SCAN_FAILED");
    }
}
