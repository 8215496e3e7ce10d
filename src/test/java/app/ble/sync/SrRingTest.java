/*
 * Runs SR rings end to end, through the app's ring channel, the vendor SDK types and the shared
 * SrRingLink. Before each test the adapter is on, scan, connect and location permissions are
 * granted, the link's sent log is emptied, events are collected and user-1 is signed in. connect()
 * then moves the link to state 1 and sends the frame with type 120 so the channel reports
 * connected. The ring's sample methods push SDK structs in. The helpers read the events back as
 * records, states and values, and read the link's sent payloads by data type.
 */
package app.ble.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import ce.com.cenewbluesdk.bluetooth.SrRingLink;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_BATTERY_INFO;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_REAL_O2;
import ce.com.cenewbluesdk.entity.k6.K6_DevInfoStruct;
import ce.com.cenewbluesdk.entity.k6.K6_HeartStruct;
import ce.com.cenewbluesdk.entity.k6.K6_HrvStruct;
import ce.com.cenewbluesdk.entity.k6.K6_Sleep;
import ce.com.cenewbluesdk.entity.k6.K6_Sport;
import ce.com.cenewbluesdk.entity.k6.K6_TempStruct;
import ce.com.cenewbluesdk.proxy.K6SendHelper;

import host.DeviceDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import testing.AppTestBase;

/** SR rings end to end: the app's cusa/ring channel, the vendor SDK stand-in and the ring link. */
public class SrRingTest extends AppTestBase {
    static final String RING = "cusa/ring", ID = "AA:BB:CC:DD:EE:02";
    /**
     * One link object serves every test; signIn clears its sent log first.
     */
    final SrRingLink ring = SrRingLink.get();
    List<Object> events;
    /**
     * Wall-clock milliseconds taken after sign-in; sample times are set relative to it.
     */
    long now;

    @Before
    public void signIn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        grant("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
        ring.sent.clear();
        events = listen("cusa/ring/events");
        call(RING, "setUser", map("userId", "user-1"));
        now = System.currentTimeMillis();
    }

    private void connect() {
        call(RING, "connect", map("id", ID, "vendor", "sr", "address", ID));
        ring.setState(1);
        // Unlike srConnected in RingBridgeTest, this sends a one-byte payload with the type 120
        // frame.
        ring.receive(120, new byte[]{1});
        idle();
    }

    private List<Map<String, Object>> of(String type) {
        // Keeps only events whose "type" matches, in arrival order.
        return events.stream().map(e -> (Map<String, Object>) e).filter(e -> type.equals(e.get("type"))).collect(Collectors.toList());
    }

    private String states(String type) {
        // Joins each event's state, with its code after a space when there is one; e.g. "started,
        // failed MEASUREMENT_CANCELLED".
        return of(type).stream().map(e -> e.get("state") + (e.containsKey("code") ? " " + e.get("code") : "")).collect(Collectors.joining(", "));
    }

    /** Every record sent so far, in order. */
    private List<Map<String, Object>> records() {
        List<Map<String, Object>> out = new ArrayList<>();
        // Each "records" event holds a list; these are joined in event order.
        for (Map<String, Object> e : of("records")) out.addAll((List<Map<String, Object>>) e.get("records"));
        return out;
    }

    private String values(String metric) {
        // Values are turned to strings with String.valueOf, so doubles print as "10.0" and ints as
        // "2400".
        return records().stream().filter(r -> metric.equals(r.get("metric"))).map(r -> String.valueOf(r.get("value"))).collect(Collectors.joining(" "));
    }

    private int sent(int dataType) {
        return ring.sentPayloads(dataType).size();
    }

    private byte lastSent(int dataType) {
        List<byte[]> payloads = ring.sentPayloads(dataType);
        // Only the first byte of the newest payload is read; for the switch commands it is 1 for
        // on and 0 for off.
        return payloads.get(payloads.size() - 1)[0];
    }

    private String error(String method, Object arguments) {
        // A successful call gives null, so assertions can compare with null.
        return call(RING, method, arguments).errorCode;
    }

    @Test
    public void connectPairsStartsTheSessionAndStateZeroDisconnects() {
        call(RING, "setWearer", map("sex", "female", "age", 30, "height", 168, "weight", 60));
        call(RING, "connect", map("id", ID, "vendor", "sr", "address", ID));
        // The link gets the address from the connect arguments.
        assertEquals(ID, ring.address());
        // State 2 only repeats "connecting"; state 1 sends PAIR_FINISH with 1 and still waits for
        // the type 120 frame before "connected".
        ring.setState(2);
        idle();
        assertEquals("connecting, connecting", states("connection"));
        ring.setState(1);
        idle();
        assertEquals(1, lastSent(K6SendHelper.PAIR_FINISH));
        assertEquals("connecting, connecting", states("connection"));
        ring.receive(120, new byte[]{1});
        idle();
        assertEquals("connecting, connecting, connected", states("connection"));
        assertEquals(ID, of("connection").get(2).get("address"));
        // Becoming connected asks for a sync straight away, so one sync_state "requested" is
        // already there.
        assertEquals("requested", states("sync_state"));
        // The session: user info (0, sex 2, age 30, 168 cm, 60 kg, 1), device info and the phone's time.
        assertTrue(Arrays.equals(new byte[]{0, 0, 2, 0, 30, 0, (byte) 168, 0, 60, 0, 1, 0}, ring.sentPayloads(103).get(0)));
        assertEquals("1 1 1", sent(K6SendHelper.DEV_INFO) + " " + sent(K6SendHelper.SYNC_INFO) + " " + sent(K6SendHelper.SYN_DEV_DATA));
        call(RING, "measure", map("metric", "heart_rate"));
        // State 0 ends the link: the running measurement fails with MEASUREMENT_CANCELLED, a
        // disconnected event follows and status reads connected false.
        ring.setState(0);
        idle();
        assertEquals("started, failed MEASUREMENT_CANCELLED", states("measurement"));
        assertEquals("connecting, connecting, connected, disconnected", states("connection"));
        assertEquals(Boolean.FALSE, ((Map) call(RING, "status", null).value).get("connected"));
    }

    @Test
    public void thePhonesBluetoothGoingOffDisconnectsTheRing() {
        connect();
        // Turning the phone's Bluetooth off must disconnect the SR link as well.
        DeviceDriver.run(activity, "bluetooth off");
        idle();
        assertEquals("connecting, connected, disconnected", states("connection"));
    }

    @Test
    public void functionControlFrameSetsTheAcceptedMetrics() {
        connect();
        // With flags 0x01 only heart_rate can be measured: spo2 and hrv give
        // MEASUREMENT_UNSUPPORTED, oxygen monitoring gives OXYGEN_UNSUPPORTED, and a practice
        // session gets only heart_rate.
        ring.receive(22, new byte[]{0, 0x01});
        idle();
        assertEquals(1, of("capabilities").size());
        assertEquals("sr", of("capabilities").get(0).get("vendor"));
        assertEquals("MEASUREMENT_UNSUPPORTED", error("measure", map("metric", "spo2")));
        assertEquals("MEASUREMENT_UNSUPPORTED", error("measure", map("metric", "hrv")));
        assertEquals("OXYGEN_UNSUPPORTED", error("getOxygenMonitoring", map("userId", "user-1", "id", ID)));
        Map practice = (Map) call(RING, "startPractice", map("sessionId", "p-1", "id", ID, "vendor", "sr", "remainingMs", 60000, "offsetMs", 0)).value;
        assertEquals(Arrays.asList("heart_rate"), practice.get("metrics"));
        call(RING, "stopPractice", map("sessionId", "p-1"));
        // The same flags again change nothing and send no second event; new flags do.
        ring.receive(22, new byte[]{0, 0x01});
        // Flags 0x07 add spo2, so the measure call that failed before now succeeds.
        ring.receive(22, new byte[]{0, 0x07});
        idle();
        assertEquals(2, of("capabilities").size());
        assertEquals(null, error("measure", map("metric", "spo2")));
    }

    @Test
    public void syncTurnsTheSdkDataIntoRecordsDeviceInfoAndInboxRows() {
        connect();
        int requests = sent(K6SendHelper.SYN_DEV_DATA);
        assertEquals(null, error("sync", null));
        // Each sync call sends one more SYN_DEV_DATA request and one more "requested" state.
        assertEquals(requests + 1, sent(K6SendHelper.SYN_DEV_DATA));
        assertEquals("requested, requested", states("sync_state"));
        long s = now / 1000;
        // Light at -3600 s, then another stage at -3000 s, then awake at -2400 s: two 600 s
        // segments, each 10.0 minutes.
        ring.sleep(new K6_Sleep(s - 3600, 1), new K6_Sleep(s - 3000, 2), new K6_Sleep(s - 2400, 4));
        // Distance 2500 shows as 2.5 and calories 180000 as 180.0, so both are divided by 1000;
        // activity 2400 stays as it is.
        ring.steps(new K6_Sport(s - 3600, 4200, 2500, 180000, 2400));
        ring.heartRate("RCVD_Daily_Heart_k6", new K6_HeartStruct(now - 60000, 72));
        ring.hrv(new K6_HrvStruct(now - 60000, 45));
        ring.temperature(new K6_TempStruct(now - 60000, 36.5f));
        // SpO2 outside a measurement gives no record, and battery goes to device_info rather than
        // records.
        ring.spo2(new K6_DATA_TYPE_REAL_O2(now - 60000, 97, false));
        ring.battery(new K6_DATA_TYPE_BATTERY_INFO(87, true));
        // The firmware version is trimmed to "V1.2.3"; the hardware value "H2" does not show in
        // the device_info events.
        ring.deviceInfo(new K6_DevInfoStruct(" V1.2.3 ", "H2"));
        idle();
        assertEquals("sleep_duration sleep_duration steps distance calories activity_duration heart_rate hrv temperature",
                records().stream().map(r -> (String) r.get("metric")).collect(Collectors.joining(" ")));
        assertEquals("10.0 10.0", values("sleep_duration"));
        assertEquals("2.5 180.0 2400", values("distance") + " " + values("calories") + " " + values("activity_duration"));
        assertEquals("[{battery=87}, {firmwareVersion=V1.2.3}]", of("device_info").stream().map(e -> e.get("info")).collect(Collectors.toList()).toString());
        Map<String, Object> last = of("sync_state").get(of("sync_state").size() - 1);
        // Five record batches (sleep, steps, heart rate, HRV, temperature) hold the nine records
        // listed above.
        assertEquals("receiving 5 9", last.get("state") + " " + last.get("receivedBatches") + " " + last.get("receivedRecords"));
        // Inbox: every records and device_info event is a row; the raw SDK data is kept as well.
        assertEquals(of("records").size() + of("device_info").size(), ((List) call(RING, "drainRecords", null).value).size());
        // Raw rows are JSON strings with a "kind" field; spo2 and battery show here too, though
        // they gave no records.
        String raw = ((List<Map>) ((Map) call(RING, "rawBatch", map("maxBytes", 100000)).value).get("rows")).toString();
        for (String kind : new String[]{"sleep", "steps", "heart_rate", "hrv", "temperature", "spo2", "battery", "device_info"}) {
            assertTrue(kind, raw.contains("\"kind\":\"" + kind + "\""));
        }
    }

    @Test
    public void measureSwitchesTheSensorAndSendsLiveReadings() {
        connect();
        call(RING, "measure", map("metric", "heart_rate"));
        // Each measure sends its switch with 1 and stopMeasurement sends it with 0; a live sample
        // in between sends a "reading".
        assertEquals(1, lastSent(K6SendHelper.HEART_RATE_SWITCH));
        ring.heartRate("RCVD_SPORT_HEART_FOR_SHOW", new K6_HeartStruct(now, 74));
        idle();
        call(RING, "stopMeasurement", null);
        assertEquals(0, lastSent(K6SendHelper.HEART_RATE_SWITCH));
        call(RING, "measure", map("metric", "hrv"));
        assertEquals(1, lastSent(K6SendHelper.HRV_SWITCH));
        ring.hrv(new K6_HrvStruct(now, 48));
        idle();
        call(RING, "stopMeasurement", null);
        assertEquals(0, lastSent(K6SendHelper.HRV_SWITCH));
        call(RING, "measure", map("metric", "spo2"));
        assertEquals(1, lastSent(K6SendHelper.BLOOD_OXYGEN_DETECTION));
        // The second spo2 sample, flagged done with value 0, ends the measurement: the detection
        // switch goes to 0 and the "completed" event carries the last reading, 97, so the values
        // read 74 48 97 97.
        ring.spo2(new K6_DATA_TYPE_REAL_O2(now, 97, false), new K6_DATA_TYPE_REAL_O2(now, 0, true));
        idle();
        assertEquals(0, lastSent(K6SendHelper.BLOOD_OXYGEN_DETECTION));
        assertEquals("started, reading, cancelled, started, reading, cancelled, started, reading, completed", states("measurement"));
        assertEquals("74 48 97 97", of("measurement").stream().filter(e -> e.containsKey("value")).map(e -> String.valueOf(e.get("value"))).collect(Collectors.joining(" ")));
    }

    @Test
    public void storageErrorDuringSyncSendsStorageErrorAndDisconnects() {
        connect();
        call(RING, "sync", null);
        // Drains the inbox first, then steps data comes in while storage fails.
        call(RING, "drainRecords", null);
        DeviceDriver.run(activity, "storage full");
        ring.steps(new K6_Sport(now / 1000 - 3600, 4200, 2500, 180000, 2400));
        idle();
        // Storage failure gives one STORAGE_ERROR and a disconnect, sets the link to state 0 and
        // sends no records.
        assertEquals("STORAGE_ERROR", of("error").get(0).get("code"));
        assertEquals(1, of("error").size());
        assertEquals("connecting, connected, disconnected", states("connection"));
        assertEquals(0, ring.state());
        assertEquals(0, records().size());
    }

    @Test
    public void sleepSegmentsTimesAndDuplicates() {
        connect();
        // About 55 hours back, so none of the samples below is later than the time limit.
        long t = now / 1000 - 200000;
        ring.sleep(
                // Kept: light 10 min, a zero-length pair skipped, rem 10 min; awake ends the segment.
                new K6_Sleep(t, 1), new K6_Sleep(t + 600, 2), new K6_Sleep(t + 600, 5), new K6_Sleep(t + 1200, 4),
                // Dropped whole: a gap over one day; a sample past now + 5 min; a lone sample; a time going back.
                new K6_Sleep(t + 2000, 1), new K6_Sleep(t + 2000 + 86401, 4),
                new K6_Sleep(now / 1000 + 360, 1), new K6_Sleep(now / 1000 + 900, 4),
                new K6_Sleep(t + 3000, 4),
                new K6_Sleep(t + 5000, 1), new K6_Sleep(t + 4000, 4));
        idle();
        List<Map<String, Object>> sleep = records();
        // Only the first segment group is kept: light t..t+600 and rem t+600..t+1200, 10.0 minutes
        // each.
        assertEquals("10.0 10.0", values("sleep_duration"));
        Map<String, Object> meta = (Map<String, Object>) sleep.get(1).get("metadata");
        // The rem record counts one zero-length pair among its four source samples and has both a
        // start and an end marker.
        assertEquals("rem 1 4 true true", meta.get("stage") + " " + meta.get("zero_duration_count") + " " + meta.get("source_record_count")
                + " " + meta.get("has_start_marker") + " " + meta.get("has_end_marker"));
        // The same samples again give the same source ids; a sleep batch without a valid segment sends nothing.
        ring.sleep(new K6_Sleep(t, 1), new K6_Sleep(t + 600, 2), new K6_Sleep(t + 600, 5), new K6_Sleep(t + 1200, 4));
        // Times 100 and 200 s give no valid segment, so this batch sends nothing and the total
        // stays at 4.
        ring.sleep(new K6_Sleep(100, 1), new K6_Sleep(200, 4));
        idle();
        List<Map<String, Object>> again = records();
        assertEquals(4, again.size());
        // Sending the same samples again gives the same source ids in the same order.
        assertEquals(again.get(0).get("source_id"), again.get(2).get("source_id"));
        assertEquals(again.get(1).get("source_id"), again.get(3).get("source_id"));
    }

    @Test
    public void valueRangesTimesAndDuplicates() {
        connect();
        // old is one millisecond before 2000; late is 6 minutes ahead, past the 5-minute limit.
        long old = 946684799000L, late = now + 360000;
        // Heart rate: 0 and 301 are dropped, 72 kept, old and late dropped, now + 4 min (61) kept,
        // giving "72 61".
        ring.heartRate("RCVD_Daily_Heart_k6", new K6_HeartStruct(now - 1000, 0), new K6_HeartStruct(now - 1000, 72),
                new K6_HeartStruct(now - 1000, 301), new K6_HeartStruct(old, 60), new K6_HeartStruct(late, 60), new K6_HeartStruct(now + 240000, 61));
        // HRV keeps 300 and drops 0 and 301; temperature keeps 36.5 and drops 24.9, 45.1 and the
        // old sample.
        ring.hrv(new K6_HrvStruct(now, 0), new K6_HrvStruct(now, 300), new K6_HrvStruct(now, 301), new K6_HrvStruct(late, 50));
        ring.temperature(new K6_TempStruct(now, 24.9f), new K6_TempStruct(now, 36.5f), new K6_TempStruct(now, 45.1f), new K6_TempStruct(old, 36f));
        // Battery: only 0..100 gives device_info.
        for (int level : new int[]{-1, 0, 100, 101, 255}) ring.battery(new K6_DATA_TYPE_BATTERY_INFO(level, false));
        // SpO2 outside a measurement gives no record.
        ring.spo2(new K6_DATA_TYPE_REAL_O2(now, 97, false));
        idle();
        // spo2 is empty because no measurement is running.
        assertEquals("72 61 | 300 | 36.5 | ", values("heart_rate") + " | " + values("hrv") + " | " + values("temperature") + " | " + values("spo2"));
        assertEquals("[{battery=0}, {battery=100}]", of("device_info").stream().map(e -> e.get("info")).collect(Collectors.toList()).toString());
        // One sample on two streams keeps one source id (the receiver drops the copy).
        ring.heartRate("RCVD_Sport_Heart_k6", new K6_HeartStruct(now - 1000, 72));
        idle();
        List<Map<String, Object>> all = records();
        // The sport-stream copy of the 72 sample still comes as a record, with the same source id
        // as the first one.
        assertEquals(all.get(0).get("source_id"), all.get(all.size() - 1).get("source_id"));
        // Steps: a start before 2000 or past now + 300 s gives nothing; too large a distance drops only that row;
        // a changed cumulative value gives a new id.
        long s = now / 1000;
        // Both first starts are dropped whole; the third keeps steps 500, calories 2.0 and
        // duration 90000 and drops only its distance of 1000001.
        ring.steps(new K6_Sport(946684799, 10, 10, 10, 10), new K6_Sport(s + 360, 10, 10, 10, 10),
                new K6_Sport(s - 60, 500, 1000001, 2000, 90000));
        // The same start with calories 2001 gives 2.001, and the ids in the next checks must show
        // the change.
        ring.steps(new K6_Sport(s - 60, 500, 1000001, 2001, 90000));
        idle();
        assertEquals("500 500", values("steps"));
        assertEquals("| 2.0 2.001 | 90000 90000", values("distance") + "| " + values("calories") + " | " + values("activity_duration"));
        List<Map<String, Object>> steps = records().stream().filter(r -> ((String) r.get("source_id")).startsWith("sr-activity")).collect(Collectors.toList());
        assertNotEquals(steps.get(0).get("source_id"), steps.get(2).get("source_id"));
        assertEquals(steps.get(1).get("source_id"), steps.get(3).get("source_id"));
    }

    @Test
    public void liveReadingsOnlyInsideTheMeasurementWindow() {
        connect();
        call(RING, "measure", map("metric", "heart_rate"));
        // now is read again after measure so the sample times line up with the measurement's
        // start.
        now = System.currentTimeMillis();
        // Before the start (rounded down to the second) or over 2 s ahead: stored, but no reading.
        ring.heartRate("RCVD_SPORT_HEART_FOR_SHOW", new K6_HeartStruct(now / 1000 * 1000 - 1, 70),
                new K6_HeartStruct(now + 60000, 71), new K6_HeartStruct(now / 1000 * 1000, 72), new K6_HeartStruct(now + 2000, 73));
        idle();
        assertEquals("70 71 72 73", values("heart_rate"));
        assertEquals("72 73", of("measurement").stream().filter(e -> e.containsKey("value")).map(e -> String.valueOf(e.get("value"))).collect(Collectors.joining(" ")));
        long manual = records().stream().filter(r -> "manual".equals(((Map) r.get("metadata")).get("measurement_mode"))).count();
        // The two readings are the records marked with measurement_mode "manual".
        assertEquals(2, manual);
        // SpO2 during its measurement: stamped with the arrival time, the ring's time kept as raw_time.
        call(RING, "stopMeasurement", null);
        call(RING, "measure", map("metric", "spo2"));
        // The sample is stamped an hour back, yet during the measurement it gives a reading and is
        // timed by its arrival.
        ring.spo2(new K6_DATA_TYPE_REAL_O2(now - 3600000, 96, false));
        idle();
        Map<String, Object> spo2 = records().get(records().size() - 1);
        Map<String, Object> meta = (Map<String, Object>) spo2.get("metadata");
        // time_basis is "received_at" and raw_time keeps the ring's own millisecond time.
        assertEquals("received_at " + (now - 3600000), meta.get("time_basis") + " " + meta.get("raw_time"));
        assertEquals("reading 96", of("measurement").get(of("measurement").size() - 1).get("state") + " " + of("measurement").get(of("measurement").size() - 1).get("value"));
    }
}
