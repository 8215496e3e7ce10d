/*
 * Checks the inbox store of per-user rows: records come out in capped, oldest-first chunks, and
 * raw rows come out in byte-budgeted batches until they are acknowledged against a per-user
 * watermark. Each test opens a fresh InboxDatabase before it runs and closes it afterwards.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // Database file name, no cursor factory, schema version 1.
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

    @Test
    public void drainReturnsAtMostOneHundredRowsOldestFirst() {
        // 101 rows make the cap visible: row 100 is left behind.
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
        // A 1-byte budget is smaller than any row.
        Map batch = inbox.rawBatch(1, "ann");
        assertEquals("android", batch.get("platform"));
        List rows = (List) batch.get("rows");
        // The budget is checked before each row, so one row always fits.
        assertEquals(1, rows.size());
        long firstId = (Long) ((Map) rows.get(0)).get("id");
        assertTrue(((String) ((Map) rows.get(0)).get("json")).contains("\"p0\""));
        // Reading a batch removes nothing, so all three rows come back until they are
        // acknowledged.
        assertEquals(3, ((List) inbox.rawBatch(100000, "ann").get("rows")).size());
        // Both users' batches carry the same sourceId.
        assertEquals(batch.get("sourceId"), inbox.rawBatch(1, "bob").get("sourceId"));
        // Acknowledging the first id hides that row, and every row up to it, for ann only.
        inbox.ackRaw(firstId, "ann");
        List rest = (List) inbox.rawBatch(100000, "ann").get("rows");
        assertEquals(2, rest.size());
        // The watermark only moves forward.
        inbox.ackRaw(firstId - 1, "ann");
        assertEquals(2, ((List) inbox.rawBatch(100000, "ann").get("rows")).size());
        // ann's acknowledgements leave bob's row untouched.
        assertEquals(1, ((List) inbox.rawBatch(100000, "bob").get("rows")).size());
    }
}
