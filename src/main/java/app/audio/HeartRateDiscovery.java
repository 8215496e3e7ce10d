/*
 * Runs a short Bluetooth LE scan for devices advertising one service UUID and answers a single
 * pending ResultCallback with what it found. startScan looks up the scanner, starts the scan with
 * scanCallback and posts stopScanTask to run 6.5 seconds later. HeartRateScanCallback adds devices
 * while scanner is set. finishScan is the shared exit: it cancels the delayed task, stops the
 * scan, replies once with the device names or an error code, and empties devices.
 */
package app.audio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import runners.TargetTask;

import ce.com.cenewbluesdk.proxy.CallbackDispatcher;

import com.lordalor.cusa.MainActivity;

import java.util.LinkedHashMap;

import kotlin.collections.CollectionsKt;

import messaging.BinaryMessenger;

import methodcall.MethodChannel;

import reply.ResultCallback;

public final class HeartRateDiscovery {
    public final Activity activity;
    public final MethodChannel channel;
    public final Handler handler;
    /**
     * Keyed by device address, so repeated advertisements overwrite one entry; insertion order
     * keeps devices in the order they were first seen.
     */
    public final LinkedHashMap<String, String> devices;
    public final TargetTask stopScanTask;
    public final HeartRateScanCallback scanCallback;

    public BluetoothLeScanner scanner;
    public ResultCallback pendingResult;
    public boolean scanning;

    public HeartRateDiscovery(final MainActivity activity, final BinaryMessenger messenger) {
        activity.getClass();
        messenger.getClass();
        this.activity = activity;
        this.channel = new MethodChannel(messenger, "com.drasanix.health/heart_rate_discovery");
        // Main-looper handler, so the delayed task runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.devices = new LinkedHashMap<>();
        this.stopScanTask = new TargetTask(14, this);
        this.scanCallback = new HeartRateScanCallback(this);
        channel.setMethodCallHandler(new CallbackDispatcher(13, this));
    }

    public void startScan() {
        try {
            final BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
            final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            final BluetoothLeScanner candidate = adapter == null ? null : adapter.getBluetoothLeScanner();
            // A missing manager, adapter or LE scanner, as when Bluetooth is off, ends the scan at
            // once with BLUETOOTH_OFF.
            if (candidate == null) {
                finishScan("BLUETOOTH_OFF");
                return;
            }
            // Set before starting so the callback accepts results from this scan.
            scanner = candidate;
            final ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb")).build();
            final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            candidate.startScan(CollectionsKt.listOf(filter), settings, scanCallback);
            handler.postDelayed(stopScanTask, 6_500L);
        }
        catch (final SecurityException ignored) {
            finishScan("PERMISSION_DENIED");
        }
        catch (final IllegalStateException ignored) {
            finishScan("BLUETOOTH_OFF");
        }
    }

    /**
     * A null error means success. Nulling scanner and pendingResult first turns a second call into
     * a no-op for the reply and makes the callback drop late results.
     */
    public void finishScan(final String error) {
        handler.removeCallbacks(stopScanTask);
        final BluetoothLeScanner hadScanner = scanner;
        scanner = null;
        if (hadScanner != null) {
            try {
                // Failures to stop the scan are swallowed so the reply is still sent.
                hadScanner.stopScan(scanCallback);
            } catch (Throwable ignored) {
            }
        }
        final ResultCallback result = pendingResult;
        pendingResult = null;
        if (error == null) {
            // Replies with a copy of the names only, without addresses, with empty strings for
            // unnamed devices; the copy is taken before devices is cleared.
            if (result != null) result.success(CollectionsKt.toList(devices.values()));
        }
        else if (result != null) {
            result.error(error, null, null);
        }
        devices.clear();
    }
}
