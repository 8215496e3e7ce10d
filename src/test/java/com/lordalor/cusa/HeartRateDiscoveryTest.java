package com.lordalor.cusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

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
    public void discoverScansForHeartRateStrapsAndAnswersTheirNamesAfterSixAndAHalfSeconds() {
        grant(BLUETOOTH);
        // Robolectric's scanner reports the advertisements present when a scan starts.
        ShadowBluetoothLeScanner scanner = shadowOf(scanner());
        scanner.addScanResult(strap("00:11:22:33:44:01", "Strap A"));
        scanner.addScanResult(strap("00:11:22:33:44:02", null));
        BinaryMessenger.Reply reply = call(CHANNEL, "discover", null);
        assertEquals(ParcelUuid.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        assertEquals("SCAN_BUSY", call(CHANNEL, "discover", null).errorCode);

        advance(6_000);
        assertFalse(reply.done);
        advance(500);
        assertEquals(2, ((List<?>) reply.value).size());
        assertEquals(new HashSet<>(Arrays.asList("Strap A", "")), new HashSet<>((List<?>) reply.value));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void cancelAnswersThePendingDiscoverWithTheNamesFoundSoFar() {
        grant(BLUETOOTH);
        shadowOf(scanner()).addScanResult(strap("00:11:22:33:44:01", "Strap A"));
        BinaryMessenger.Reply reply = call(CHANNEL, "discover", null);
        BinaryMessenger.Reply cancel = call(CHANNEL, "cancel", null);
        assertTrue(cancel.done);
        assertNull(cancel.value);
        assertEquals(Collections.singletonList("Strap A"), reply.value);
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void errorPaths() {
        // Without the permissions it prompts under 7103; a refusal answers PERMISSION_DENIED.
        BinaryMessenger.Reply denied = call(CHANNEL, "discover", null);
        assertEquals(7103, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("SCAN_BUSY", call(CHANNEL, "discover", null).errorCode);
        answerPrompt(7103, 0, -1);
        assertEquals("PERMISSION_DENIED", denied.errorCode);

        // A grant after the prompt starts the scan.
        BinaryMessenger.Reply granted = call(CHANNEL, "discover", null);
        grant(BLUETOOTH);
        answerPrompt(7103, 0, 0);
        assertEquals(1, shadowOf(scanner()).getScanCallbacks().size());
        advance(6_500);
        assertEquals(Collections.emptyList(), granted.value);

        shadowOf(adapter()).setEnabled(false);
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        assertEquals("BLUETOOTH_OFF", call(CHANNEL, "discover", null).errorCode);
        assertTrue(call(CHANNEL, "pair", null).notImplemented);
    }

    /** Answers the open prompt as Android does, which also lets the activity ask again. */
    void answerPrompt(int code, int... results) {
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(code, shadowOf(activity).getLastRequestedPermission().requestedPermissions, results);
    }

    BluetoothAdapter adapter() {
        return activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    BluetoothLeScanner scanner() {
        return adapter().getBluetoothLeScanner();
    }

    /** An advertisement of the Heart Rate service, with the local name when there is one. */
    ScanResult strap(String address, String name) {
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.write(3);
        advertisement.write(0x03);
        advertisement.write(0x0D);
        advertisement.write(0x18);
        if (name != null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            advertisement.write(text.length + 1);
            advertisement.write(0x09);
            advertisement.write(text, 0, text.length);
        }
        return new ScanResult(adapter().getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement.toByteArray()), -60, 0L);
    }
}
