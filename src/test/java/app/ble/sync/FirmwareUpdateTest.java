package app.ble.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.drasanix.health.ring_bridge.FirmwareService;

import host.DeviceDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;

import testing.AppTestBase;

/** updateFirmware on an X3 ring: bootloader entry and search, FirmwareService, the library's reports. */
public class FirmwareUpdateTest extends AppTestBase {
    static final String RING = "AA:BB:CC:DD:EE:01";
    static final String BOOT = "AA:BB:CC:DD:EE:02";
    static final String ZIP = "examples/x3_firmware.zip";
    BluetoothAdapter adapter;
    BluetoothGatt gatt;
    List<Object> events;
    int seen;

    @Before
    public void signIn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        grant("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
        events = listen("cusa/ring/events");
        call("cusa/ring", "setUser", map("userId", "user-1"));
    }

    /** Connects the ring and asks for the update; answers the call's error code (null on success). */
    String update() {
        call("cusa/ring", "connect", map("id", RING, "vendor", "x3", "address", RING));
        gatt = DeviceDriver.x3Connect(adapter.getRemoteDevice(RING));
        advance(100);
        return call("cusa/ring", "updateFirmware", map("id", RING, "vendor", "x3", "address", RING, "path", ZIP)).errorCode;
    }

    /** Firmware events since the last look, as "state[ percent][ code]". */
    String firmware() {
        StringBuilder out = new StringBuilder();
        for (; seen < events.size(); seen++) {
            Map<?, ?> event = (Map<?, ?>) events.get(seen);
            if (!"firmware".equals(event.get("type"))) continue;
            out.append(out.length() > 0 ? ", " : "").append(event.get("state"));
            if (event.get("percent") != null) out.append(' ').append(event.get("percent"));
            if (event.get("code") != null) out.append(' ').append(event.get("code"));
        }
        return out.toString();
    }

    void advertise(String address, String name, int rssi) {
        DeviceDriver.advertise(adapter, address, name, null, null, rssi);
        idle();
    }

    /** Bootloader addresses FirmwareService was started for (with the zip), oldest first. */
    List<String> started() {
        List<String> out = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf((Application) activity.getApplicationContext()).getNextStartedService()) != null) {
            assertEquals(FirmwareService.class.getName(), intent.getComponent().getClassName());
            assertEquals(ZIP, intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
            out.add(intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        }
        return out;
    }

    /** Starts an update for RING with {resume: true}: no link, just the search. */
    String resume(String ring) {
        return call("cusa/ring", "updateFirmware", map("id", ring, "vendor", "x3", "address", ring, "path", ZIP, "resume", true)).errorCode;
    }

    @Test
    public void updateEntersBootloaderSearchesAndStartsFirmwareService() {
        assertNull(update());
        assertEquals("47000000000000000000000000000047", DeviceDriver.toHex(shadowOf(gatt).getLatestWrittenBytes()));
        assertEquals("entering", firmware());
        // The ring confirms the reboot: the link drops and the search starts.
        DeviceDriver.x3Notify(DeviceDriver.hex("47000000000000000000000000000047"));
        idle();
        assertEquals("searching", firmware());
        advertise(BOOT, "Boot", -60);
        assertEquals("uploading 0", firmware());
        assertEquals(List.of(BOOT), started());
    }

    @Test
    public void libraryReportsBecomeFirmwareEvents() {
        update();
        DeviceDriver.x3Notify(DeviceDriver.hex("47000000000000000000000000000047"));
        advertise(BOOT, "Boot", -60);
        firmware();
        DeviceDriver.dfuProgress(activity, BOOT, DfuBaseService.PROGRESS_CONNECTING);
        DeviceDriver.dfuProgress(activity, BOOT, 40);
        DeviceDriver.dfuProgress(activity, BOOT, 40);
        DeviceDriver.dfuProgress(activity, BOOT, 100);
        DeviceDriver.dfuProgress(activity, BOOT, DfuBaseService.PROGRESS_COMPLETED);
        idle();
        assertEquals("uploading 40, uploading 100, completed", firmware());
        // The update is over: later reports are ignored and the ring takes commands again.
        DeviceDriver.dfuError(activity, BOOT, 4096, 0);
        idle();
        assertEquals("", firmware());
        assertEquals("NOT_CONNECTED", call("cusa/ring", "sync", map()).errorCode);
    }

    @Test
    public void noBootloaderIn30sAndNoProgressFor60sFail() {
        update();
        firmware();
        // The ring does not answer the reboot command: after 1.5 s the app drops the link and searches.
        advance(1500);
        assertEquals("searching", firmware());
        advance(29900);
        assertEquals("", firmware());
        advance(200);
        assertEquals("failed DFU_TARGET_NOT_FOUND", firmware());
        // A resumed update finds the bootloader, then the library goes silent.
        assertNull(resume(RING));
        advertise(BOOT, "Boot", -60);
        DeviceDriver.dfuProgress(activity, BOOT, 10);
        idle();
        assertEquals("searching, uploading 0, uploading 10", firmware());
        advance(59900);
        assertEquals("", firmware());
        advance(200);
        assertEquals("failed DFU_FAILED", firmware());
    }

    @Test
    public void refusalsAndBusyCommands() {
        assertEquals("INVALID_VENDOR", call("cusa/ring", "updateFirmware", map("id", RING, "vendor", "sr", "address", RING, "path", ZIP)).errorCode);
        assertEquals("FIRMWARE_FILE_MISSING", call("cusa/ring", "updateFirmware", map("id", RING, "vendor", "x3", "address", RING, "path", "examples/none.zip")).errorCode);
        assertEquals("", firmware());
        assertNull(update());
        // FIRMWARE_BUSY_METHODS names the commands refused while the update owns the ring.
        for (Object method : RingBridgePlugin.FIRMWARE_BUSY_METHODS) {
            assertEquals(method.toString(), "FIRMWARE_BUSY", call("cusa/ring", method.toString(), map("id", RING, "vendor", "x3")).errorCode);
        }
        assertNull(call("cusa/ring", "status", null).errorCode);
    }

    @Test
    public void resumeSearchesWithoutEnteringAgain() {
        assertNull(resume(RING));
        assertEquals("searching", firmware());
        assertEquals(0, shadowOf(adapter.getRemoteDevice(RING)).getBluetoothGatts().size());
        advertise(BOOT, "Boot", -60);
        assertEquals("uploading 0", firmware());
        assertEquals(List.of(BOOT), started());
    }

    @Test
    public void retryableErrorsRescanUpToThreeAttempts() {
        assertNull(resume(RING));
        advertise(BOOT, "Boot", -60);
        started();
        firmware();
        // Disconnects (4096) and communication errors (types 1, 2) rescan; the stored bootloader
        // advertisement is found again at once.
        DeviceDriver.dfuError(activity, BOOT, 4096, 0);
        idle();
        DeviceDriver.dfuError(activity, BOOT, 0x1005, 1);
        idle();
        assertEquals("searching, uploading 0, searching, uploading 0", firmware());
        assertEquals(List.of(BOOT, BOOT), started());
        DeviceDriver.dfuError(activity, BOOT, 0x8005, 2);
        idle();
        assertEquals("failed DFU_FAILED", firmware());
        // Other errors (a remote DFU error, type 3) fail at the first attempt.
        assertNull(resume(RING));
        DeviceDriver.dfuError(activity, BOOT, 2, 3);
        idle();
        assertEquals("searching, uploading 0, failed DFU_FAILED", firmware());
    }

    @Test
    public void bootloaderMatching() {
        // Exact: the ring's address with the last byte plus one (FF wraps to 00), at once.
        assertNull(resume("AA:BB:CC:DD:EE:FF"));
        advertise("AA:BB:CC:DD:EE:10", "Other", -30);
        advertise("AA:BB:CC:DD:EF:00", "Other", -30);
        advertise("AA:BB:CC:DD:EE:00", "Boot", -80);
        assertEquals(List.of("AA:BB:CC:DD:EE:00"), started());
        DeviceDriver.dfuProgress(activity, "AA:BB:CC:DD:EE:00", DfuBaseService.PROGRESS_COMPLETED);
        idle();
        // Exact too: the ring's own address advertising a "dfu" name.
        assertNull(resume("11:22:33:44:55:66"));
        advertise("11:22:33:44:55:66", "X3_DFU", -80);
        assertEquals(List.of("11:22:33:44:55:66"), started());
        DeviceDriver.dfuProgress(activity, "11:22:33:44:55:66", DfuBaseService.PROGRESS_COMPLETED);
        idle();
        // Loose: any device named like "dfu"; 3 s after the first, the strongest seen gets the upload.
        assertNull(resume("11:22:33:44:55:70"));
        advertise("01:02:03:04:05:06", "DfuTarg", -40);
        advertise("01:02:03:04:05:07", "dfu2", -70);
        advance(2900);
        assertEquals(List.of(), started());
        advance(200);
        assertEquals(List.of("01:02:03:04:05:06"), started());
    }
}
