/*
 * Robolectric tests for the ring channel's manual measurement, practice sessions, raw recording,
 * blood-oxygen monitoring settings and sport mode, each against a simulated X3 ring. Each test
 * connects through the channel and DeviceDriver, then checks the frame last written to the ring,
 * feeds ring notifications, moves the clock with advance and reads the events posted to the events
 * stream. Helpers filter those events by type, read stored rows through drainRecords and poll with
 * await for results that land asynchronously. The first group runs each job to success; the second
 * covers refusals, busy gates, stops and timeouts.
 */
package app.ble.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.util.Base64;

import host.DeviceDriver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import messaging.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;

import testing.AppTestBase;

/** Manual measurement, practice, raw recording, blood-oxygen settings and sport mode. */
public class MeasurementTest extends AppTestBase {
    static final String RING = "cusa/ring";
    static final String X3 = "AA:BB:CC:DD:EE:01";
    /**
     * Events posted on the events stream; helpers read it under its lock because it is appended
     * while they iterate.
     */
    List<Object> events;
    BluetoothGatt gatt;

    @Before
    public void ringOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        events = listen(RING + "/events");
        // Commands below pass the same userId "u1" that is set here.
        call(RING, "setUser", map("userId", "u1"));
    }

    // ---- one test a job ----

    @Test
    public void x3MeasureSendsReadingsThenCompletesWithTheLastValueStoredAsRecord() throws Exception {
        connectX3();
        assertNull(call(RING, "measure", map("metric", "heart_rate")).errorCode);
        // Heart-rate measurement starts with opcode 9 and arguments 1, 0.
        assertArrayEquals(DeviceDriver.x3Frame(9, 1, 0), written());
        notify(live(72));
        notify(live(75));
        // After 35 s the measurement completes and reports the last reading, 75, not the 72 before
        // it.
        advance(35000);
        assertEquals(Arrays.asList("started", "reading", "reading", "completed"), values("measurement", "state"));
        assertEquals(75, ((Number) last("measurement").get("value")).intValue());
        // The stored record appears asynchronously, so it is polled for rather than read once.
        await(() -> manualRecord("heart_rate") != null);
        assertEquals(75, ((Number) manualRecord("heart_rate").get("value")).intValue());
    }

    @Test
    public void practiceAlternatesMetricsStoresEachEventFirstAndCompletesAtRemainingMs() throws Exception {
        connectX3();
        BinaryMessenger.Reply reply = call(RING, "startPractice", practice("p-1", 60000));
        assertEquals(map("metrics", Arrays.asList("heart_rate", "temperature"), "sampling", "interleaved"), reply.value);
        notify(live(72));
        // By 36.1 s the active metric has switched to temperature, so the opcode 20 frame that
        // follows counts as its sample.
        advance(36100);
        assertEquals("temperature", last("measurement").get("metric"));
        notify(DeviceDriver.x3Frame(20, 0x6d, 1));
        // 36.1 s plus 24 s gives 60.1 s, past the 60,000 ms remainingMs, so the session completes.
        advance(24000);
        await(() -> values("practice_state", "state").contains("completed"));
        assertEquals(Arrays.asList("collecting", "completed"), values("practice_state", "state"));
        assertEquals(Arrays.asList("heart_rate", "temperature"), values("practice_sample", "metric"));
        // Every event whose type starts with "practice" must carry a batchId.
        for (Object event : events) {
            Map<?, ?> row = (Map<?, ?>) event;
            if (String.valueOf(row.get("type")).startsWith("practice")) assertTrue(row.containsKey("batchId"));
        }
        assertTrue(drained().stream().anyMatch(row -> "practice_sample".equals(row.get("type"))));
    }

    @Test
    public void recordingWritesTheCommandSendsStartedAndDataThenCompletes() {
        connectX3();
        assertNull(call(RING, "startRecording", map("mode", 2, "seconds", 10)).errorCode);
        // Recording uses opcode 0x35 with the mode and 1 to start; the ring's echo of the same
        // frame yields "started".
        assertArrayEquals(DeviceDriver.x3Frame(0x35, 2, 1), written());
        notify(DeviceDriver.x3Frame(0x35, 2, 1));
        byte[] data = DeviceDriver.hex("3511223344556677880201020304");
        notify(data);
        advance(10000);
        assertEquals(Arrays.asList("started", "data", "completed"), values("recording", "state"));
        // Index 1 is the "data" event, whose packet is the raw frame in Base64 with no line
        // breaks.
        assertEquals(Base64.encodeToString(data, Base64.NO_WRAP), values("recording", "packet").get(1));
    }

    @Test
    public void oxygenMonitoringReadsTheSettingsAndWritesThemWithConfirmation() {
        connectX3();
        BinaryMessenger.Reply read = call(RING, "getOxygenMonitoring", map("userId", "u1", "id", X3));
        // Reading the settings writes opcode 43 with argument 2.
        assertArrayEquals(DeviceDriver.x3Frame(43, 2), written());
        notify(oxygen(0));
        // Mode 0 reads as disabled, the hour byte 0x22 comes back as 22, and 0x7f becomes weekdays
        // 127.
        assertEquals(map("enabled", false, "mode", 0, "startHour", 22, "startMinute", 0, "endHour", 7,
                "endMinute", 0, "weekdays", 127, "intervalMinutes", 30), read.value);

        BinaryMessenger.Reply set = call(RING, "setOxygenMonitoring", map("userId", "u1", "id", X3, "enabled", true));
        // Setting first reads the current settings, then writes opcode 42 with mode 2 and the
        // schedule unchanged.
        notify(oxygen(0));
        assertArrayEquals(DeviceDriver.x3Frame(42, 2, 0x22, 0, 7, 0, 0x7f, 30, 0, 2), written());
        notify(DeviceDriver.x3Frame(42));
        // After the ring's empty opcode 42 acknowledgement the settings are read again, and the
        // reply waits until that read shows mode 2.
        assertArrayEquals(DeviceDriver.x3Frame(43, 2), written());
        assertTrue(!set.done);
        notify(oxygen(2));
        assertEquals(true, ((Map<?, ?>) set.value).get("enabled"));
    }

    @Test
    public void sportModeWritesTheCommandAndAnswersFromTheReply() {
        connectX3();
        BinaryMessenger.Reply reply = call(RING, "sportMode", map("action", "start", "mode", 5, "userId", "u1", "id", X3));
        // Sport mode start is opcode 25 with action 1 and mode 5; the ring's status 1 settles the
        // call with no error.
        assertArrayEquals(DeviceDriver.x3Frame(25, 1, 5), written());
        assertTrue(!reply.done);
        notify(DeviceDriver.x3Frame(25, 1));
        assertTrue(reply.done);
        assertNull(reply.errorCode);
    }

    // ---- gates, refusals and timeouts ----

    @Test
    public void measurementGatesStopAndTimeout() {
        connectX3();
        // "hrv" is not an accepted metric, and a running oxygen measurement blocks a new
        // heart-rate one.
        assertEquals("INVALID_METRIC", call(RING, "measure", map("metric", "hrv")).errorCode);
        call(RING, "measureOxygen", null);
        assertEquals("MEASUREMENT_BUSY", call(RING, "measure", map("metric", "heart_rate")).errorCode);
        assertNull(call(RING, "stopMeasurement", null).errorCode);
        // Stopping writes opcode 105 with arguments 2, 0 and reports "cancelled".
        assertArrayEquals(DeviceDriver.x3Frame(105, 2, 0), written());
        call(RING, "measure", map("metric", "heart_rate"));
        // With no notifications for 35 s the measurement fails with MEASUREMENT_NO_READING.
        advance(35000);
        assertEquals(Arrays.asList("started", "cancelled", "started", "failed"), values("measurement", "state"));
        assertEquals("MEASUREMENT_NO_READING", last("measurement").get("code"));

        // An open recording and then a sync each block measure with their own busy code.
        call(RING, "startRecording", map("mode", 1, "seconds", 60));
        assertEquals("RECORDING_BUSY", call(RING, "measure", map("metric", "heart_rate")).errorCode);
        call(RING, "stopRecording", null);
        call(RING, "sync", null);
        assertEquals("SYNC_BUSY", call(RING, "measure", map("metric", "heart_rate")).errorCode);
    }

    @Test
    public void practiceRefusesBadArgumentsStopsAndEndsDisconnectedOnDisconnect() throws Exception {
        connectX3();
        Map<String, Object> wrongRing = practice("p-1", 60000);
        // An id other than the connected ring gives INVALID_DEVICE; remainingMs 0 gives
        // INVALID_ARGUMENT.
        wrongRing.put("id", "OTHER");
        assertEquals("INVALID_DEVICE", call(RING, "startPractice", wrongRing).errorCode);
        assertEquals("INVALID_ARGUMENT", call(RING, "startPractice", practice("p-1", 0)).errorCode);
        call(RING, "startPractice", practice("p-1", 60000));
        BinaryMessenger.Reply stop = call(RING, "stopPractice", map("sessionId", "p-1"));
        // The stop reply settles asynchronously, so it is polled for.
        await(() -> stop.done);
        assertEquals("stopped", last("practice_state").get("state"));
        // The end row queued by disconnect carries the new generation, so it is stored and sent.
        call(RING, "startPractice", practice("p-2", 60000));
        call(RING, "disconnect", null);
        await(() -> values("practice_state", "state").contains("disconnected"));
    }

    @Test
    public void recordingRefusesBadModeFailsWithoutReplyAndCancelsOnStop() {
        connectX3();
        // Mode 4 is refused outright; mode 3 gets no ring reply, and after 4.1 s it fails with
        // RECORDING_UNSUPPORTED.
        assertEquals("INVALID_MODE", call(RING, "startRecording", map("mode", 4)).errorCode);
        call(RING, "startRecording", map("mode", 3, "seconds", 60));
        advance(4100);
        assertEquals("RECORDING_UNSUPPORTED", last("recording").get("code"));
        call(RING, "startRecording", map("mode", 1, "seconds", 60));
        notify(DeviceDriver.x3Frame(0x35, 1, 1));
        call(RING, "stopRecording", null);
        // Stopping writes the running mode, 1, with 0.
        assertArrayEquals(DeviceDriver.x3Frame(0x35, 1, 0), written());
        assertEquals(Arrays.asList("failed", "started", "cancelled"), values("recording", "state"));
    }

    @Test
    public void oxygenMonitoringAnswersInvalidResponseAndTimeout() {
        connectX3();
        BinaryMessenger.Reply bad = call(RING, "getOxygenMonitoring", map("userId", "u1", "id", X3));
        // Mode 5 in the reply is rejected as OXYGEN_INVALID_RESPONSE.
        notify(oxygen(5));
        assertEquals("OXYGEN_INVALID_RESPONSE", bad.errorCode);
        BinaryMessenger.Reply silent = call(RING, "getOxygenMonitoring", map("userId", "u1", "id", X3));
        // After 12 s with no reply the call fails with OXYGEN_TIMEOUT and a "disconnected"
        // connection event is sent.
        advance(12000);
        assertEquals("OXYGEN_TIMEOUT", silent.errorCode);
        assertEquals("disconnected", last("connection").get("state"));
    }

    @Test
    public void sportModeRefusesBadArgumentsAndReportsRefusalAndSilence() {
        connectX3();
        // Mode 18 and an unknown action are refused before any frame is written.
        assertEquals("INVALID_ARGUMENT", call(RING, "sportMode", map("action", "start", "mode", 18, "userId", "u1", "id", X3)).errorCode);
        assertEquals("INVALID_ARGUMENT", call(RING, "sportMode", map("action", "jump", "userId", "u1", "id", X3)).errorCode);
        BinaryMessenger.Reply refused = call(RING, "sportMode", map("action", "pause", "userId", "u1", "id", X3));
        notify(DeviceDriver.x3Frame(25, 0));
        assertEquals("SPORT_MODE_REJECTED", refused.errorCode);
        BinaryMessenger.Reply silent = call(RING, "sportMode", map("action", "stop", "userId", "u1", "id", X3));
        // 6 s of silence after a stop gives SPORT_MODE_NO_REPLY.
        advance(6000);
        assertEquals("SPORT_MODE_NO_REPLY", silent.errorCode);
    }

    // ---- helpers ----

    void connectX3() {
        call(RING, "connect", map("id", X3, "vendor", "x3", "address", X3));
        gatt = DeviceDriver.x3Connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(X3));
        // The 100 ms advance lets the connection finish setting up before commands are sent.
        advance(100);
    }

    Map<String, Object> practice(String sessionId, long remainingMs) {
        return map("sessionId", sessionId, "id", X3, "vendor", "x3", "remainingMs", remainingMs, "offsetMs", 0);
    }

    byte[] written() {
        // Only the latest write is returned, so each check sees the most recent command.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    static void notify(byte[] packet) {
        DeviceDriver.x3Notify(packet);
        // Idling runs the handlers the notification posted before the test goes on.
        idle();
    }

    // A real-time frame (opcode 9) with 1000 steps and a heart rate.
    static byte[] live(int heartRate) {
        // Steps are little-endian: 0xe8 plus 3 × 256 gives 1000.
        return DeviceDriver.x3Frame(9, 0xe8, 3, 0, 0, heartRate, 0);
    }

    // An oxygen settings read reply: mode, 22:00 to 07:00, every day, every 30 minutes.
    static byte[] oxygen(int mode) {
        return DeviceDriver.x3Frame(43, mode, 0x22, 0, 7, 0, 0x7f, 30, 0, 2);
    }

    List<Object> values(String type, String key) {
        List<Object> out = new ArrayList<>();
        synchronized (events) {
            // Collects the key from every event of the type, in posting order; events without the
            // key add null.
            for (Object event : events) if (type.equals(((Map<?, ?>) event).get("type"))) out.add(((Map<?, ?>) event).get(key));
        }
        return out;
    }

    Map<?, ?> last(String type) {
        Map<?, ?> found = null;
        synchronized (events) {
            // The last match wins; with no match the result is null.
            for (Object event : events) if (type.equals(((Map<?, ?>) event).get("type"))) found = (Map<?, ?>) event;
        }
        return found;
    }

    List<Map<?, ?>> drained() {
        List<Map<?, ?>> rows = new ArrayList<>();
        for (Object row : (List<?>) call(RING, "drainRecords", null).value) rows.add((Map<?, ?>) row);
        return rows;
    }

    Map<?, ?> manualRecord(String metric) {
        for (Map<?, ?> row : drained()) {
            if (!"records".equals(row.get("type"))) continue;
            for (Object record : (List<?>) row.get("records")) {
                Map<?, ?> item = (Map<?, ?>) record;
                // Only records whose metadata marks measurement_mode "manual" match, so synced
                // records of the same metric are skipped.
                if (metric.equals(item.get("metric")) && "manual".equals(((Map<?, ?>) item.get("metadata")).get("measurement_mode"))) return item;
            }
        }
        return null;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with settle(20), then asserts so a condition never met fails the
        // test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) settle(20);
        assertTrue(condition.getAsBoolean());
    }
}
