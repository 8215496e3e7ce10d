/*
 * Drives the app's ring channel through messenger calls and checks each reply and the events it
 * emits. Each test starts with the adapter on and BLE reported, the SR link's sent log empty, and
 * an event list listening on the channel's events stream. The helpers at the end turn a reply into
 * its value or its error code, find the newest event of a type, answer the permission prompt and
 * feed scan results. Several tests rely on order: setUser comes first, permissions are granted or
 * prompted for before scan or connect, and timers move only through advance.
 */
package app.ble.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import ce.com.cenewbluesdk.bluetooth.SrRingLink;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_BATTERY_INFO;
import ce.com.cenewbluesdk.entity.k6.K6_Sport;

import host.DeviceDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import messaging.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTestBase;

/** The cusa/ring channel: account, inbox, scan, connect and disconnect, and their gates. */
public class RingBridgeTest extends AppTestBase {
    static final String RING = "cusa/ring";
    static final String[] PERMISSIONS = {"android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * Upper-case address used as the x3 ring's id; one connect test passes it lower-cased and
     * padded with spaces and expects the reply and events to carry this form.
     */
    static final String X3 = "AA:BB:CC:DD:EE:01";
    static final String SR = "AA:BB:CC:DD:EE:03";
    List<Object> events;
    BluetoothAdapter adapter;

    @Before
    public void ring() {
        // The tests that read the scanner's active scans or call getRemoteDevice use this same
        // default adapter.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Empties the SR link's sent log so checks made later in a test see only that test's
        // traffic.
        SrRingLink.get().sent.clear();
        // Events are kept in arrival order, which last() and the events.get(0) checks depend on.
        events = listen(RING + "/events");
    }

    // ---- jobs ----

    @Test
    public void setUserStatusSetWearerAndPurgeUser() throws Exception {
        // With no device connected, status reports connected false and a null id, gives the
        // default time zone ID, and marks both vendors available.
        assertEquals(null, ok("setUser", map("userId", "user-1")));
        Map<?, ?> status = (Map<?, ?>) ok("status", null);
        assertEquals(false, status.get("connected"));
        assertNull(status.get("id"));
        assertEquals(java.util.TimeZone.getDefault().getID(), status.get("timezone"));
        Map<?, ?> x3 = (Map<?, ?>) ((Map<?, ?>) status.get("vendors")).get("x3");
        assertEquals(true, x3.get("available"));
        assertEquals(true, ((Map<?, ?>) ((Map<?, ?>) status.get("vendors")).get("sr")).get("available"));

        // "female" is stored as 2, so the profile array reads sex code, age, height, weight: {2,
        // 30, 172, 65}.
        ok("setWearer", map("sex", "female", "age", 30, "height", 172, "weight", 65));
        assertArrayEquals(new int[]{2, 30, 172, 65}, activity.channelPlugin.wearerProfile);

        // The ring's data and the stored marks of user-1 go; another user's stay.
        srConnected();
        SrRingLink.get().steps(new K6_Sport(System.currentTimeMillis() / 1000 - 600, 1200, 900, 50, 600));
        settle(300);
        SharedPreferences marks = activity.getSharedPreferences("cusa_ring_x3_marks", Context.MODE_PRIVATE);
        // Marks are keyed "user|address"; purgeUser must drop only keys that start with the purged
        // user.
        marks.edit().putString("user-1|" + X3, "x").putString("user-2|" + X3, "y").commit();
        assertFalse(((List<?>) ok("drainRecords", null)).isEmpty());
        // purgeUser also drops the connection and empties both the record inbox and the raw rows.
        ok("purgeUser", null);
        assertEquals(false, activity.channelPlugin.connected);
        assertTrue(((List<?>) ok("drainRecords", null)).isEmpty());
        assertTrue(((List<?>) ((Map<?, ?>) ok("rawBatch", map("maxBytes", 65536))).get("rows")).isEmpty());
        assertFalse(marks.contains("user-1|" + X3));
        assertTrue(marks.contains("user-2|" + X3));
    }

    @Test
    public void inboxDrainsAndAcknowledges() throws Exception {
        srConnected();
        SrRingLink.get().steps(new K6_Sport(System.currentTimeMillis() / 1000 - 600, 1200, 900, 50, 600));
        SrRingLink.get().battery(new K6_DATA_TYPE_BATTERY_INFO(87, false));
        settle(300);
        // Each drained batch carries the signed-in user and a batchId; acknowledging every batchId
        // leaves the next drain empty.
        List<?> records = (List<?>) ok("drainRecords", null);
        assertFalse(records.isEmpty());
        for (Object batch : records) {
            assertEquals("user-1", ((Map<?, ?>) batch).get("userId"));
            ok("ackRecords", map("batchId", ((Map<?, ?>) batch).get("batchId")));
        }
        assertTrue(((List<?>) ok("drainRecords", null)).isEmpty());

        List<?> rows = (List<?>) ((Map<?, ?>) ok("rawBatch", map("maxBytes", 65536))).get("rows");
        assertFalse(rows.isEmpty());
        // ackRaw with the id of the last row in the batch clears every row up to it, so the next
        // rawBatch is empty.
        ok("ackRaw", map("lastId", ((Map<?, ?>) rows.get(rows.size() - 1)).get("id")));
        assertTrue(((List<?>) ((Map<?, ?>) ok("rawBatch", map("maxBytes", 65536))).get("rows")).isEmpty());
    }

    @Test
    public void startScanAsksFindsRingsAndTimesOut() {
        ok("setUser", map("userId", "user-1"));
        // The reply is sent but not yet checked; it stays open until the permission prompt is
        // answered.
        BinaryMessenger.Reply reply = messenger.send(RING, "startScan", map("vendor", "auto"));
        idle();
        answerPrompt(true);
        assertTrue(reply.done);
        assertNull(reply.errorCode);
        // Granting starts the scan and the first event is scan_state "scanning", carrying the
        // vendor and user.
        assertEquals(map("type", "scan_state", "vendor", "auto", "state", "scanning", "userId", "user-1"), events.get(0));

        // Five advertisements: one with manufacturer data and no name, one named but with no data,
        // an SR-named one, and two that must be left out. The list is expected to hold only the
        // first three, sr first.
        advertise("AA:BB:CC:DD:EE:01", null, "1234:0000000000002301");
        advertise("AA:BB:CC:DD:EE:02", "CUSA Ring", null);
        advertise("AA:BB:CC:DD:EE:03", "SR Ring", "4B36:05");
        advertise("AA:BB:CC:DD:EE:04", "Headphones", "4B36:02");
        advertise("AA:BB:CC:DD:EE:05", null, "1234:0000000000002302");
        List<String> found = new ArrayList<>();
        for (Object device : (List<?>) last("devices").get("devices")) {
            found.add(((Map<?, ?>) device).get("vendor") + " " + ((Map<?, ?>) device).get("id"));
        }
        assertEquals(List.of("sr AA:BB:CC:DD:EE:03", "x3 AA:BB:CC:DD:EE:01", "x3 AA:BB:CC:DD:EE:02"), found);

        // After 15 s the scan ends with reason "timeout" and the scanner has no active scan left.
        advance(15000);
        assertEquals("timeout", last("scan_state").get("reason"));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void connectX3DiscoversSubscribesAndDisconnects() {
        ok("setUser", map("userId", "user-1"));
        grant(PERMISSIONS);
        // The id arrives lower-case with spaces around it; the connected event must still carry
        // X3.
        ok("connect", map("id", " aa:bb:cc:dd:ee:01 ", "vendor", "x3"));
        assertEquals("connecting", last("connection").get("state"));
        // DeviceDriver brings the GATT link up; after it, the last written bytes must be the
        // notification-enable value, meaning the app subscribed.
        BluetoothGatt gatt = DeviceDriver.x3Connect(adapter.getRemoteDevice(X3));
        idle();
        assertEquals(map("type", "connection", "state", "connected", "id", X3, "vendor", "x3", "address", X3, "userId", "user-1"),
                last("connection"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(true, ((Map<?, ?>) ok("status", null)).get("connected"));

        ok("disconnect", null);
        assertEquals("disconnected", last("connection").get("state"));
        assertNull(activity.channelPlugin.gatt);
        // 30 s is when a pending connect times out, as connectFailsTimesOutAndBlocksScan shows;
        // after disconnect, no error event may follow.
        advance(30000);
        assertNull(last("error"));
    }

    @Test
    public void signedOutAndBadArguments() {
        // Signed out, the inbox calls still answer: drain gives an empty list, rawBatch null, and
        // acks succeed with no effect. Scan and connect give AUTH_REQUIRED.
        assertEquals(List.of(), ok("drainRecords", null));
        assertNull(ok("rawBatch", map("maxBytes", 100)));
        ok("ackRecords", map("batchId", "b"));
        ok("ackRaw", map("lastId", 5));
        error("AUTH_REQUIRED", "startScan", map("vendor", "x3"));
        error("AUTH_REQUIRED", "connect", map("id", X3, "vendor", "x3"));
        // A missing batchId or lastId is an SDK_ERROR even while signed out.
        error("SDK_ERROR", "ackRecords", map());
        error("SDK_ERROR", "ackRaw", map());
        // A null userId with localExplorePreview opens the inbox under its own database name.
        ok("setUser", map("userId", null, "localExplorePreview", true));
        assertEquals("ring_inbox_explore_local.db", activity.channelPlugin.inbox.getDatabaseName());

        ok("setUser", map("userId", "user-1"));
        // The same user with hongKongPreview is rejected.
        error("SDK_ERROR", "setUser", map("userId", "user-1", "hongKongPreview", true));
        error("SDK_ERROR", "rawBatch", map());
        // Height 20 is rejected as an invalid argument; an empty map clears the stored profile to
        // null.
        error("INVALID_ARGUMENT", "setWearer", map("age", 30, "height", 20, "weight", 65));
        ok("setWearer", map());
        assertNull(activity.channelPlugin.wearerProfile);
        error("INVALID_VENDOR", "startScan", map("vendor", "k6"));
        error("INVALID_VENDOR", "startScan", map());
        // "auto" is accepted for startScan but not for connect, which needs a concrete vendor.
        error("INVALID_VENDOR", "connect", map("id", X3, "vendor", "auto"));
        error("INVALID_DEVICE", "connect", map("id", " ", "vendor", "x3"));
        // A blank id or one that is not an address is rejected before any link is made.
        error("INVALID_DEVICE", "connect", map("id", "ring-1", "vendor", "sr"));
    }

    @Test
    public void permissionPromptDeniedBusyAndCancelled() {
        ok("setUser", map("userId", "user-1"));
        // No permissions are granted, so startScan waits on a prompt; while it is open, connect
        // answers BUSY.
        BinaryMessenger.Reply scan = messenger.send(RING, "startScan", map("vendor", "x3"));
        idle();
        assertEquals("BUSY", messenger.send(RING, "connect", map("id", X3, "vendor", "x3")).errorCode);
        answerPrompt(false);
        assertEquals("PERMISSION_DENIED", scan.errorCode);
        assertTrue(events.isEmpty());

        // The connect waits on its own permission prompt; stopScan ends that request with
        // CANCELLED and no event is sent.
        BinaryMessenger.Reply connect = messenger.send(RING, "connect", map("id", X3, "vendor", "x3"));
        ok("stopScan", null);
        assertEquals("CANCELLED", connect.errorCode);
        assertTrue(events.isEmpty());
    }

    @Test
    public void bluetoothOffAndScanFailure() {
        ok("setUser", map("userId", "user-1"));
        grant(PERMISSIONS);
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, scan and connect both fail at once with BLUETOOTH_OFF.
        error("BLUETOOTH_OFF", "startScan", map("vendor", "x3"));
        error("BLUETOOTH_OFF", "connect", map("id", X3, "vendor", "x3"));
        shadowOf(adapter).setEnabled(true);
        ok("startScan", map("vendor", "x3"));
        // Reports a failure through the callback of the one active scan; the app must send a
        // SCAN_FAILED error and close the scan with reason "error".
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback().onScanFailed(2);
        idle();
        assertEquals("SCAN_FAILED", last("error").get("code"));
        assertEquals("error", last("scan_state").get("reason"));
    }

    @Test
    public void connectFailsTimesOutAndBlocksScan() {
        ok("setUser", map("userId", "user-1"));
        grant(PERMISSIONS);
        // While a connect is pending, startScan is refused with CONNECTION_BUSY.
        ok("connect", map("id", X3, "vendor", "x3"));
        error("CONNECTION_BUSY", "startScan", map("vendor", "x3"));
        // 29 s in there is still no error; the CONNECTION_TIMEOUT only comes at 30 s, along with a
        // disconnected event.
        advance(29000);
        assertNull(last("error"));
        advance(1000);
        assertEquals("CONNECTION_TIMEOUT", last("error").get("code"));
        assertEquals("disconnected", last("connection").get("state"));

        events.clear();
        ok("connect", map("id", X3, "vendor", "x3"));
        BluetoothGatt gatt = activity.channelPlugin.gatt;
        // A disconnect callback with a non-zero status on the new GATT must give CONNECTION_FAILED
        // and leave connected false.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
        idle();
        assertEquals("CONNECTION_FAILED", last("error").get("code"));
        assertEquals("disconnected", last("connection").get("state"));
        assertFalse(activity.channelPlugin.connected);
    }

    // ---- helpers ----

    Object ok(String method, Object arguments) {
        // Fails the test unless the call answered with no error code; returns the reply's value.
        BinaryMessenger.Reply reply = call(RING, method, arguments);
        assertTrue(method + " answered", reply.done);
        assertNull(method + " failed: " + reply.errorDetails, reply.errorCode);
        return reply.value;
    }

    void error(String code, String method, Object arguments) {
        // Only the error code is compared; the message names the method and arguments.
        assertEquals(method + " " + arguments, code, call(RING, method, arguments).errorCode);
    }

    /** The last event of a type, or null. */
    Map<?, ?> last(String type) {
        synchronized (events) {
            // Walks from the end so the newest event of the type wins.
            for (int i = events.size() - 1; i >= 0; i--) {
                if (type.equals(((Map<?, ?>) events.get(i)).get("type"))) return (Map<?, ?>) events.get(i);
            }
        }
        return null;
    }

    void answerPrompt(boolean grant) {
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Permissions are granted in the shadow before the callback, so any permission check the
        // app makes then succeeds.
        if (grant) grant(asked);
        // Clears the activity's flag for a pending request so a later requestPermissions call is
        // not ignored.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        int[] results = new int[asked.length];
        // Every asked permission gets the same result: all granted or all denied.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Sends the prompt's own request code back, so the app matches it to the call that asked.
        activity.onRequestPermissionsResult(code, asked, results);
        idle();
    }

    void advertise(String address, String name, String manufacturer) {
        // Every advertisement has signal strength -60 and null for the fifth argument.
        DeviceDriver.advertise(adapter, address, name, manufacturer, null, -60);
        idle();
    }

    /** user-1 signed in with the SR ring connected and paired. */
    void srConnected() {
        ok("setUser", map("userId", "user-1"));
        grant(PERMISSIONS);
        ok("connect", map("id", SR, "vendor", "sr"));
        // After setState(1), the link must also receive the frame with type 120 before the
        // connection counts as connected.
        SrRingLink.get().setState(1);
        idle();
        SrRingLink.get().receive(120, new byte[0]);
        idle();
        assertEquals("connected", last("connection").get("state"));
    }
}
