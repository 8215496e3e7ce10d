/*
 * Tests heart-rate strap discovery through MainActivity: discover scans for the Heart Rate
 * service, gathers strap names, answers after 6.5 s or on cancel, and then stops the scan.
 * Permissions are requested under code 7103, and a second discover while one is pending is
 * refused. answerPrompt delivers the permission result as Android would, and strap and
 * DeviceDriver.advertise push advertisements to the shadowed scanner.
 */
package com.lordalor.cusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.ParcelUuid;

import host.DeviceDriver;

import java.util.Arrays;
import java.util.Collections;

import messaging.BinaryMessenger;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTestBase;

/** Heart-rate strap discovery on com.drasanix.health/heart_rate_discovery. */
public class HeartRateDiscoveryTest extends AppTestBase {
    static final String CHANNEL = "com.drasanix.health/heart_rate_discovery";
    static final String[] BLUETOOTH = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

    @Test
    public void discoverScansSixAndAHalfSecondsForHeartRateStrapsAndAnswersTheirNames() {
        grant(BLUETOOTH);
        BinaryMessenger.Reply reply = call(CHANNEL, "discover", null);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter().getBluetoothLeScanner());
        // 0x180D is the Bluetooth SIG Heart Rate service, used as the scan filter.
        assertEquals(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        strap("00:11:22:33:44:01", "Strap A");
        // A strap with no name is answered as an empty string.
        strap("00:11:22:33:44:02", null);
        // This device advertises no Heart Rate service, so its name never appears.
        DeviceDriver.advertise(adapter(), "00:11:22:33:44:03", "Other", null, null, -60);

        advance(6_000);
        // Still open at 6 s; the remaining 500 ms completes it.
        assertFalse(reply.done);
        advance(500);
        assertEquals(Arrays.asList("Strap A", ""), reply.value);
        // The scan callback is removed once the answer is sent.
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void cancelBusyPermissionAndBluetoothPaths() {
        // Without the permissions it prompts under 7103; a refusal answers PERMISSION_DENIED.
        BinaryMessenger.Reply denied = call(CHANNEL, "discover", null);
        assertEquals(7103, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The first discover is still waiting on its prompt.
        assertEquals("SCAN_BUSY", call(CHANNEL, "discover", null).errorCode);
        // -1 is PackageManager.PERMISSION_DENIED.
        answerPrompt(7103, 0, -1);
        assertEquals("PERMISSION_DENIED", denied.errorCode);

        // A grant starts the scan; cancel answers it with the names found so far.
        BinaryMessenger.Reply granted = call(CHANNEL, "discover", null);
        grant(BLUETOOTH);
        // 0 is PackageManager.PERMISSION_GRANTED, and the permissions were granted just before, so
        // the scan can start.
        answerPrompt(7103, 0, 0);
        strap("00:11:22:33:44:01", "Strap A");
        // cancel answers success with null and also completes the pending discover.
        assertEquals("success null", call(CHANNEL, "cancel", null).toString());
        assertEquals(Collections.singletonList("Strap A"), granted.value);
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // With Bluetooth off and no always-available scanning, discover is refused at once.
        shadowOf(adapter()).setEnabled(false);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        assertEquals("BLUETOOTH_OFF", call(CHANNEL, "discover", null).errorCode);
        assertTrue(call(CHANNEL, "pair", null).notImplemented);
    }

    /** Answers the open prompt as Android does, which also lets the activity ask again. */
    void answerPrompt(int code, int... results) {
        // Clears the activity's pending-request flag, which would otherwise block a further
        // permission request.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(code, shadowOf(activity).getLastRequestedPermission().requestedPermissions, results);
    }

    BluetoothAdapter adapter() {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** A strap advertises the Heart Rate service, with its local name when it has one. */
    void strap(String address, String name) {
        DeviceDriver.advertise(adapter(), address, name, null, "180D", -60);
    }
}
