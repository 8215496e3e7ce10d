/*
 * Runs the X3 history sync end to end through the "cusa/ring" channel. Each test connects the
 * simulated ring, starts a sync, and lets ring() answer every request the app writes, by opcode,
 * until the app stops writing or turns real-time frames on. Results come back three ways: the
 * "cusa/ring/events" stream gathered in signIn, the plugin's stored records and raw rows, and the
 * preferences that hold resume marks and zone timelines, keyed by "user-1|" plus the ring address.
 * Robolectric time is moved with advance to trip the sync's timers, and drain waits for background
 * work before anything is asserted.
 */
package app.ble.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import host.DeviceDriver;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import protocol.RingParser;
import testing.AppTestBase;

/** The X3 history sync, run through MainActivity against the X3 ring stand-in. */
public class X3SyncTest extends AppTestBase {
    static final String ID = "AA:BB:CC:DD:EE:01";
    // Heart rate 72 at 08:40 and 70 at 08:30 on 2026-12-01, newest first, then the end marker.
    static final byte[] HEART = bytes(0x22, 2, 0, 0x26, 0x12, 1, 8, 0x40, 0, 72, 0x22, 1, 0, 0x26, 0x12, 1, 8, 0x30, 0, 70, 0x22, 0xff);
    /**
     * The SpO2 history the ring answers to opcode 4; the sync reads it as spo2 98 at
     * 2026-12-01T08:30:00Z, followed by the end marker.
     */
    static final byte[] SPO2 = bytes(4, 1, 0, 0x26, 0x12, 1, 8, 0x30, 0, 98, 4, 0xff);
    /**
     * Wearer profile passed with a sync; the app turns it into the wearer-step request checked in
     * theWearerStepOutcomeIsStored.
     */
    static final Map<String, Object> WEARER = map("sex", "male", "age", 30, "height", 170, "weight", 60);
    /**
     * Every event from the cusa/ring/events stream, in arrival order; of() reads it under a lock
     * on the list itself.
     */
    List<Object> events;
    /**
     * GATT of the connected simulated ring; ring() and several assertions read the app's latest
     * write from its shadow.
     */
    BluetoothGatt gatt;

    @Before
    public void signIn() {
        // Bluetooth on, BLE present and the runtime permissions granted, so connect and sync are
        // not refused for any of these reasons.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        grant("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
        events = listen("cusa/ring/events");
        // Sets the user whose id prefixes the preference keys that the resume and zone tests read.
        call("cusa/ring", "setUser", map("userId", "user-1"));
    }

    @Test
    public void syncReadsTheHistoryIntoRecords() throws Exception {
        connect();
        assertNull(sync(null).errorCode);
        // Opcodes 34 and 4 get the fixed histories, 39 gets the frame the firmware version is read
        // from, and every other request gets DeviceDriver.x3Answer.
        List<byte[]> requests = ring(34, HEART, 4, SPO2, 39, DeviceDriver.x3Frame(39, 1, 2, 10, 0xff));
        drain();
        // The full order of requests one sync writes, 16 in all; the resume test compares its
        // request count against this.
        assertEquals(Arrays.asList(65, 1, 65, 19, 39, 34, 4, 81, 85, 84, 102, 87, 86, 98, 82, 83), opcodes(requests));
        // The version bytes are read as two hex digits each.
        assertEquals(map("firmwareVersion", "01020aff"), last(of("device_info")).get("info"));
        List<Object> states = states();
        assertEquals("requested", states.get(0));
        // The middle states depend on timing, so only the first, the last and the presence of
        // receiving are fixed.
        assertTrue(states.contains("receiving"));
        assertEquals("completed", states.get(states.size() - 1));
        List<String> records = records(events);
        assertEquals(Arrays.asList("heart_rate 72 2026-12-01T08:40:00Z", "heart_rate 70 2026-12-01T08:30:00Z", "spo2 98 2026-12-01T08:30:00Z"), records);
        // drainRecords must hand back exactly the records the events carried.
        assertEquals(records, records((List) call("cusa/ring", "drainRecords", null).value));
        // After the read the app turns the ring's real-time frames on.
        assertArrayEquals(DeviceDriver.x3Frame(9, 1, 0), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void syncIsRefusedWhileNotConnectedMeasuringOrSyncing() {
        // The refusals are checked in turn: no connection, a running measurement, then a sync
        // already started by the call just before.
        assertEquals("NOT_CONNECTED", sync(null).errorCode);
        connect();
        call("cusa/ring", "measure", map("metric", "heart_rate"));
        assertEquals("MEASUREMENT_BUSY", sync(null).errorCode);
        call("cusa/ring", "stopMeasurement", null);
        assertNull(sync(null).errorCode);
        assertEquals("SYNC_BUSY", sync(null).errorCode);
    }

    @Test
    public void syncFailsOnSilenceOrAWrongClock() {
        connect();
        sync(null);
        // 11 s of silence is still inside the 12 s limit; one more second crosses it.
        advance(11000);
        assertEquals("requested", last(states()));
        advance(1000);
        assertFailed("SYNC_TIMEOUT");
        // The ring reads back 2026-03-06 12:26:40 after its clock was set to now.
        sync(null);
        ring(65, DeviceDriver.x3Frame(65, 0x26, 3, 6, 0x12, 0x26, 0x40));
        assertFailed("DEVICE_CLOCK_MISMATCH");
        sync(null);
        // This reply to the clock-set request is taken as a failed set.
        ring(1, DeviceDriver.x3Frame(0x81));
        assertFailed("DEVICE_CLOCK_SET_FAILED");
    }

    @Test
    public void aSecondSyncResumesFromTheSavedMarks() throws Exception {
        connect();
        sync(null);
        ring(34, HEART, 4, SPO2);
        drain();
        // Marks are kept per user and ring, under the same key shape as the zone timeline.
        String marks = prefs("cusa_ring_x3_marks").getString("user-1|" + ID, "");
        // The value starts with "1|" and holds one entry per history opcode, 34 and then 4,
        // separated by ";".
        assertTrue(marks, marks.startsWith("1|") && marks.contains("34:261201084000" + "48.26120108300046;4:26120108300062"));
        sync(null);
        // One record newer than the stored ones, sent ahead of the old history so that the stored
        // tail still follows it.
        byte[] newer = bytes(0x22, 3, 0, 0x26, 0x12, 1, 8, 0x50, 0, 75);
        List<byte[]> requests = ring(34, concat(newer, HEART), 4, SPO2);
        // Each history request carries the time of the last stored record; the stored tail matches,
        // so no step is redone.
        assertArrayEquals(DeviceDriver.x3Frame(34, 0, 0, 0, 0x26, 0x12, 1, 8, 0x30, 0), request(requests, 34));
        assertArrayEquals(DeviceDriver.x3Frame(4, 0, 0, 0, 0x26, 0x12, 1, 8, 0x30, 0), request(requests, 4));
        // 16 is the same count as a first sync, so no step was asked twice.
        assertEquals(16, requests.size());
        drain();
        assertEquals("completed", last(states()));
    }

    @Test
    public void aResumeWhoseTailDoesNotMatchIsRedoneInFull() throws Exception {
        connect();
        sync(null);
        ring(34, HEART);
        drain();
        sync(null);
        // The 08:40 record is missing: the step is asked again as a full transfer.
        List<byte[]> requests = ring(34, bytes(0x22, 3, 0, 0x26, 0x12, 1, 8, 0x50, 0, 75, 0x22, 1, 0, 0x26, 0x12, 1, 8, 0x30, 0, 70, 0x22, 0xff));
        // Opcode 34 appears twice: the resume request at index 5, then the full request at index 6
        // once the tail failed to match.
        assertEquals(Arrays.asList(65, 1, 65, 19, 39, 34, 34, 4), opcodes(requests).subList(0, 8));
        // The full request has zeros where the resume request carried the stored time.
        assertArrayEquals(DeviceDriver.x3Frame(34, 0, 0, 0), requests.get(6));
        drain();
        assertEquals("completed", last(states()));
    }

    @Test
    public void theZoneTimelineIsLoadedAndSaved() throws Exception {
        // A stored timeline whose only entry names Asia/Tokyo, saved before the ring connects.
        prefs("cusa_ring_x3_zones").edit().putString("user-1|" + ID, "[[0,\"Asia/Tokyo\"]]").commit();
        connect();
        sync(null);
        ring(34, HEART);
        drain();
        // Records from before this sync are placed in the stored zone: 08:40 in Tokyo.
        assertEquals("heart_rate 72 2026-11-30T23:40:00Z", records(events).get(0));
        JSONArray zones = new JSONArray(prefs("cusa_ring_x3_zones").getString("user-1|" + ID, ""));
        // The stored Tokyo entry, plus one this sync added for the device's current zone.
        assertEquals(2, zones.length());
        assertEquals(TimeZone.getDefault().getID(), zones.getJSONArray(1).getString(1));
    }

    @Test
    public void theWearerStepOutcomeIsStored() throws Exception {
        connect();
        sync(WEARER);
        // Answering the wearer request with this frame is stored as "rejected".
        List<byte[]> requests = ring(2, DeviceDriver.x3Frame(130));
        // The app sends sex 0 for male, then age, height, weight and the stride (41.5 % of the height).
        assertArrayEquals(DeviceDriver.x3Frame(2, 0, 30, 170, 60, 71), requests.get(3));
        // One request more than the 16 of a sync without a profile.
        assertEquals(17, requests.size());
        sync(WEARER);
        // Default answers throughout, so this wearer step is stored as "acknowledged".
        ring();
        // A ring that does not answer the wearer step within 5 s: the step counts as timed out.
        sync(WEARER);
        ring(2, null);
        advance(5000);
        // Once the 5 s limit passes, the sync moves on and its next write is opcode 19.
        assertEquals(19, shadowOf(gatt).getLatestWrittenBytes()[0]);
        drain();
        List<String> states = new ArrayList<>();
        // Reads every raw row in a single batch and keeps the state of each wearer_sync row, in
        // stored order.
        for (Object row : (List) ((Map) call("cusa/ring", "rawBatch", map("maxBytes", 1000000)).value).get("rows")) {
            String json = (String) ((Map) row).get("json");
            // The regex keeps only the word after "state":" in the row's JSON.
            if (json.contains("wearer_sync")) states.add(json.replaceAll(".*\"state\":\"(\\w+)\".*", "$1"));
        }
        assertEquals(Arrays.asList("rejected", "acknowledged", "timeout"), states);
    }

    @Test
    public void unsolicitedNotificationsBecomeEvents() throws Exception {
        connect();
        // Frames pushed with no sync running; the assertions below expect a live reading whose
        // bytes 0xe8, 3 give 1000 steps (0xe8 + 3 × 256), plus a sport end, a battery level of 75
        // and an activity-minute record.
        DeviceDriver.x3Notify(DeviceDriver.x3Frame(9, 0xe8, 3, 0, 0, 72, 98));
        DeviceDriver.x3Notify(DeviceDriver.x3Frame(24, 255, 1));
        DeviceDriver.x3Notify(DeviceDriver.x3Frame(19, 75));
        byte[] minutes = bytes(82, 1, 0, 0x26, 0x12, 1, 8, 0, 0, 10, 5, 2);
        DeviceDriver.x3Notify(minutes);
        drain();
        Map live = (Map) only("live").get("reading");
        // Steps come back as a long, heart rate and SpO2 as ints.
        assertEquals(Arrays.asList(1000L, 72, 98), Arrays.asList(live.get("steps"), live.get("heart_rate"), live.get("spo2")));
        assertEquals(map("ended", 1, "observedAt", live.get("observedAt")), only("sport").get("reading"));
        assertEquals(map("battery", 75), only("device_info").get("info"));
        // Activity minutes are placed by the zone history, which a sync loads.
        assertTrue(of("activity_minutes").isEmpty());
        sync(null);
        ring();
        DeviceDriver.x3Notify(minutes);
        idle();
        // After the sync has loaded the zone history, the same notification yields one block
        // starting at 08:00 UTC.
        assertEquals(Arrays.asList(map("startAt", "2026-12-01T08:00:00Z", "light", 10, "moderate", 5, "vigorous", 2)), only("activity_minutes").get("blocks"));
    }

    @Test
    public void timersAskForMoreAndStopAStalledStep() throws Exception {
        connect();
        sync(null);
        // Opcode 34 gets no reply here, so the pages pushed below are its only answer.
        ring(34, null);
        // 50 records without the end marker: after 2 s the app asks the ring to go on (mode 2).
        for (int packet = 0; packet < 5; packet++) {
            byte[] page = new byte[100];
            // Ten 10-byte records per 100-byte page, their second byte running from 0 to 49 across
            // the five pages.
            for (int i = 0; i < 10; i++) System.arraycopy(bytes(0x22, packet * 10 + i, 0, 0x26, 0x12, 1, 8, 0x30, 0, 70), 0, page, i * 10, 10);
            DeviceDriver.x3Notify(page);
        }
        advance(2000);
        assertArrayEquals(DeviceDriver.x3Frame(34, 2, 0, 0), shadowOf(gatt).getLatestWrittenBytes());
        // Records keep coming, each re-arming the 12 s timeout, but the step never ends: after 120 s
        // the sync fails.
        for (int second = 10; second < 120; second += 10) {
            DeviceDriver.x3Notify(bytes(0x22, 100 + second, 0, 0x26, 0x12, 1, 8, 0x30, 0, 70));
            advance(10000);
            assertNotEquals("failed", last(states()));
        }
        drain();
        // 10 s more puts the step at 122 s, past the 120 s cap.
        advance(10000);
        assertFailed("SYNC_TIMEOUT");
    }

    void connect() {
        // The vendor "x3" is passed along, and id and address both use the ring's MAC.
        call("cusa/ring", "connect", map("id", ID, "vendor", "x3", "address", ID));
        gatt = DeviceDriver.x3Connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ID));
        // idle lets the app finish its connection work on the main looper before the test goes on.
        idle();
    }

    // Lets the plugin's background tasks finish, with the main-thread posts they make.
    void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Waits on an empty task submitted to the plugin's executor, then idles the main
            // looper; three rounds let work that posts more work finish as well.
            activity.channelPlugin.executor.submit(() -> { }).get();
            idle();
        }
    }

    messaging.BinaryMessenger.Reply sync(Map<String, Object> profile) {
        // With no profile the argument is null rather than an empty map.
        return call("cusa/ring", "sync", profile == null ? null : map("profile", profile));
    }

    /**
     * The ring: answers each request the app writes, from the replies given by opcode (null: it
     * stays silent) or as a ring with no history, until the app stops writing or turns the
     * real-time frames on. Returns the requests.
     */
    List<byte[]> ring(Object... opcodesAndReplies) {
        Map<Integer, byte[]> replies = new HashMap<>();
        // Pairs of opcode and reply; an opcode mapped to null makes the ring stay silent on it.
        for (int i = 0; i < opcodesAndReplies.length; i += 2) replies.put((Integer) opcodesAndReplies[i], (byte[]) opcodesAndReplies[i + 1]);
        List<byte[]> requests = new ArrayList<>();
        byte[] request;
        // Stops when nothing was written, when the app turned real-time frames on, or when the
        // latest write is the same array already answered, meaning the app wrote nothing new.
        while ((request = shadowOf(gatt).getLatestWrittenBytes()) != null && request[0] != RingParser.REAL_TIME
                && (requests.isEmpty() || request != requests.get(requests.size() - 1))) {
            requests.add(request);
            // Masked so that opcodes above 127 read as positive ints.
            int opcode = request[0] & 0xff;
            // Any opcode not listed falls back to DeviceDriver.x3Answer.
            byte[] reply = replies.containsKey(opcode) ? replies.get(opcode) : DeviceDriver.x3Answer(request);
            if (reply == null) break;
            DeviceDriver.x3Notify(reply);
            // idle lets the app handle the reply and write its next request before the loop reads
            // it.
            idle();
        }
        return requests;
    }

    void assertFailed(String reason) {
        // The last sync_state event and the last error event must both carry the reason.
        Map state = last(of("sync_state"));
        assertEquals(Arrays.asList("failed", reason), Arrays.asList(state.get("state"), state.get("reason")));
        assertEquals(reason, last(of("error")).get("code"));
    }

    List<Map> of(String type) {
        List<Map> found = new ArrayList<>();
        synchronized (events) {
            for (Object event : events) if (type.equals(((Map) event).get("type"))) found.add((Map) event);
        }
        return found;
    }

    Map only(String type) {
        List<Map> found = of(type);
        // Fails, naming the type, unless exactly one event of that type arrived.
        assertEquals(type, 1, found.size());
        return found.get(0);
    }

    List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (Map event : of("sync_state")) states.add(event.get("state"));
        return states;
    }

    // "metric value recorded_at" of each record in the "records" maps of a list of events or rows.
    static List<String> records(List rows) {
        List<String> out = new ArrayList<>();
        // toArray iterates a copy, so events added meanwhile do not disturb the loop.
        for (Object row : rows.toArray()) {
            if (!"records".equals(((Map) row).get("type"))) continue;
            for (Object item : (List) ((Map) row).get("records")) {
                Map record = (Map) item;
                out.add(record.get("metric") + " " + record.get("value") + " " + record.get("recorded_at"));
            }
        }
        return out;
    }

    SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return activity.getApplicationContext().getSharedPreferences(name, 0);
    }

    static List<Integer> opcodes(List<byte[]> requests) {
        List<Integer> opcodes = new ArrayList<>();
        for (byte[] request : requests) opcodes.add(request[0] & 0xff);
        return opcodes;
    }

    static byte[] request(List<byte[]> requests, int opcode) {
        // Returns the first request with that opcode, or null if none was written.
        for (byte[] request : requests) if ((request[0] & 0xff) == opcode) return request;
        return null;
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }
}
