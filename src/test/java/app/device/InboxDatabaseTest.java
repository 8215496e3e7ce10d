package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InboxDatabaseTest {
    InboxDatabase inbox;

    @Before
    public void open() {
        inbox = new InboxDatabase(RuntimeEnvironment.getApplication(), "ring_inbox.db", null, 1);
    }

    @After
    public void close() {
        inbox.close();
    }

    static Map row(Object... keyValues) {
        Map map = new LinkedHashMap();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    static Map sleep(long time, int type) {
        return row("sleepTime", time, "sleepType", type);
    }

    @Test
    public void rowsAreStoredAndDrainedPerUser() {
        Map stored = inbox.insert("ann", "records", row("type", "records", "records", Arrays.asList(row("metric", "steps", "value", 5))));
        assertEquals("ann", stored.get("userId"));
        assertNotNull(stored.get("batchId"));
        inbox.insert("ann", "device_info", row("type", "device_info", "info", row("battery", 80)));
        inbox.insert("ann", "practice_state", row("type", "practice_state", "state", "collecting"));
        inbox.insert("ann", "raw", row("type", "raw", "kind", "ble_packet"));
        inbox.insert("bob", "records", row("type", "records"));
        List drained = inbox.drainRecords("ann");
        assertEquals(3, drained.size());
        Map first = (Map) drained.get(0);
        assertEquals(stored.get("batchId"), first.get("batchId"));
        assertEquals(5, ((Map) ((List) first.get("records")).get(0)).get("value"));
        assertEquals(80, ((Map) ((Map) drained.get(1)).get("info")).get("battery"));
        // ackRecords removes one batch; the other user's rows stay.
        inbox.ackRecords("ann", (String) stored.get("batchId"));
        assertEquals(2, inbox.drainRecords("ann").size());
        inbox.ackRecords("bob", (String) ((Map) inbox.drainRecords("ann").get(0)).get("batchId"));
        assertEquals(2, inbox.drainRecords("ann").size());
        assertEquals(1, inbox.drainRecords("bob").size());
    }

    @Test
    public void drainReturnsAtMostOneHundredRowsOldestFirst() {
        for (int i = 0; i < 101; i++) inbox.insert("ann", "records", row("n", i));
        List drained = inbox.drainRecords("ann");
        assertEquals(100, drained.size());
        assertEquals(0, ((Map) drained.get(0)).get("n"));
        assertEquals(99, ((Map) drained.get(99)).get("n"));
    }

    @Test
    public void rawRowsComeInBudgetedBatchesUntilAcknowledged() {
        for (int i = 0; i < 3; i++) inbox.insert("ann", "raw", row("type", "raw", "payload", "p" + i));
        inbox.insert("bob", "raw", row("type", "raw"));
        Map batch = inbox.rawBatch(1, "ann");
        assertEquals("android", batch.get("platform"));
        List rows = (List) batch.get("rows");
        // The budget is checked before each row, so one row always fits.
        assertEquals(1, rows.size());
        long firstId = (Long) ((Map) rows.get(0)).get("id");
        assertTrue(((String) ((Map) rows.get(0)).get("json")).contains("\"p0\""));
        assertEquals(3, ((List) inbox.rawBatch(100000, "ann").get("rows")).size());
        assertEquals(batch.get("sourceId"), inbox.rawBatch(1, "bob").get("sourceId"));
        inbox.ackRaw(firstId, "ann");
        List rest = (List) inbox.rawBatch(100000, "ann").get("rows");
        assertEquals(2, rest.size());
        // The watermark only moves forward.
        inbox.ackRaw(firstId - 1, "ann");
        assertEquals(2, ((List) inbox.rawBatch(100000, "ann").get("rows")).size());
        assertEquals(1, ((List) inbox.rawBatch(100000, "bob").get("rows")).size());
    }

    @Test
    public void purgeUserRemovesOnlyThatUsersRows() {
        inbox.insert("ann", "records", row("type", "records"));
        inbox.insert("ann", "raw", row("type", "raw"));
        inbox.insert("bob", "records", row("type", "records"));
        inbox.insert("bob", "raw", row("type", "raw"));
        inbox.purgeUser("ann");
        assertTrue(inbox.drainRecords("ann").isEmpty());
        assertTrue(((List) inbox.rawBatch(100000, "ann").get("rows")).isEmpty());
        assertEquals(1, inbox.drainRecords("bob").size());
        assertEquals(1, ((List) inbox.rawBatch(100000, "bob").get("rows")).size());
    }

    @Test
    public void srSleepIsStoredRawAndMappedToRecords() {
        long start = 1772755200L;
        List samples = Arrays.asList(sleep(start, 1), sleep(start + 600, 2), sleep(start + 1200, 5), sleep(start + 1800, 4));
        ArrayList batches = inbox.storeAll("ann", row("type", "raw", "vendor", "sr", "deviceIdentifier", "aa:bb", "kind", "sleep", "payload", samples));
        assertEquals(1, batches.size());
        List records = (List) ((Map) batches.get(0)).get("records");
        assertEquals(3, records.size());
        Map light = (Map) records.get(0);
        assertEquals("sleep_duration", light.get("metric"));
        assertEquals(10.0, light.get("value"));
        assertEquals("2026-03-06T00:10:00Z", light.get("recorded_at"));
        assertTrue(((String) light.get("source_id")).startsWith("sr-sleep-v1:"));
        assertEquals("rem", ((Map) ((Map) records.get(2)).get("metadata")).get("stage"));
        // The raw row is stamped, so draining does not build the records again.
        assertEquals(1, inbox.drainRecords("ann").size());
        assertEquals(1, inbox.drainRecords("ann").size());
        // A segment with a sample from before 2000 is dropped whole.
        ArrayList none = inbox.storeAll("ann", row("vendor", "sr", "deviceIdentifier", "aa", "kind", "sleep",
                "payload", Arrays.asList(sleep(946684799L, 1), sleep(start, 4))));
        assertTrue(none.isEmpty());
        assertEquals(Collections.emptyMap(), HexParser.parseVersion("  "));
        assertEquals(Collections.singletonMap("firmwareVersion", "1.2.3"), HexParser.parseVersion(" 1.2.3 "));
    }
}
