/*
 * Checks the ring-protocol parsers and their neighbours: history packets are assembled by the
 * history helper and fed to RingParser.parsePacket, live 16-byte frames go through
 * parseLiveReading and parsePacket, and lower-level helpers (unsigned reads, bounds, BCD dates,
 * manual records) are tested at their edges. It also covers OxygenCommand's settings fields,
 * WearerParser's profile array and the Measurements checks. Every parse uses the fixed NOW as both
 * time arguments, so results do not depend on the clock.
 */
package protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.metrics.Measurements;
import oxygen.OxygenCommand;
import profile.WearerParser;
import timezone.ZoneTimeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class RingParserTest {
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    /**
     * One entry starting at Long.MIN_VALUE, so every instant maps to UTC.
     */
    static final ZoneTimeline UTC_ONLY = new ZoneTimeline(new long[]{Long.MIN_VALUE}, new TimeZone[]{UTC});
    static final long NOW = 1772800000000L; // 2026-03-06T12:26:40Z

    // A history packet: records of the given width (the opcode, its index bytes and the given body),
    // then the end marker.
    static byte[] history(int command, int width, boolean last, int... body) {
        // Opcode 81 records carry only the opcode and index byte before the body; every other
        // opcode gets a third header byte that stays 0.
        int header = command == 81 ? 2 : 3;
        // Trailing body bytes that do not fill a record are dropped: width 10 with header 3 takes
        // 7 body bytes per record, so 14 bytes give 2 records and a 22-byte packet.
        int count = body.length / (width - header);
        byte[] packet = new byte[count * width + (last ? 2 : 0)];
        for (int r = 0; r < count; r++) {
            packet[r * width] = (byte) command;
            packet[r * width + 1] = (byte) r;
            for (int i = 0; i < width - header; i++) packet[r * width + header + i] = (byte) body[r * (width - header) + i];
        }
        if (last) {
            packet[packet.length - 2] = (byte) command;
            packet[packet.length - 1] = (byte) 0xff;
        }
        return packet;
    }

    @Test
    public void historyRecordsParseIntoRecordMaps() {
        // Two heart-rate records at 2026-03-06 08:30:00 and 08:31:00 local (UTC), then the end marker.
        byte[] packet = history(34, 10, true, 0x26, 3, 6, 8, 0x30, 0, 72, 0x26, 3, 6, 8, 0x31, 0, 75);
        // The device id differs only in case from the one used in the next assertion, and both
        // must yield the same source_id.
        Map first = (Map) RingParser.parsePacket(packet, "aa:bb", UTC_ONLY, NOW, NOW).get(0);
        assertEquals("bpm", first.get("unit"));
        assertEquals(34, ((Map) first.get("metadata")).get("protocol_opcode"));
        assertTrue(((String) first.get("source_id")).startsWith("x3-v1:"));
        assertEquals(first.get("source_id"),
                ((Map) RingParser.parsePacket(packet, "AA:BB", UTC_ONLY, NOW, NOW).get(0)).get("source_id"));
        // Temperature in tenths, daily steps dated at local midnight in Tokyo, sleep dated at its end.
        ZoneTimeline tokyo = new ZoneTimeline(new long[]{Long.MIN_VALUE}, new TimeZone[]{TOKYO});
        // Eight body bytes and no end marker give one record; value bytes 0x6d,1 read low-first
        // are 365, i.e. 36.5, and 08:00 in Tokyo is 23:00Z the day before.
        Map temperature = (Map) RingParser.parsePacket(history(84, 11, false, 0x26, 3, 6, 8, 0, 0, 0x6d, 1), "d", tokyo, NOW, NOW).get(0);
        assertEquals(36.5, temperature.get("value"));
        assertEquals("2026-03-05T23:00:00Z", temperature.get("recorded_at"));
        // Header 2 leaves 7 body bytes: date 2026-03-06, then 0x10,0x27 low-first = 10000; the
        // record is dated at Tokyo midnight, 15:00Z the previous day.
        Map steps = (Map) RingParser.parsePacket(history(81, 9, true, 0x26, 3, 6, 0x10, 0x27, 0, 0), "d", tokyo, NOW, NOW).get(0);
        assertEquals(10000, steps.get("value"));
        assertEquals("2026-03-05T15:00:00Z", steps.get("recorded_at"));
        // Two 8-byte bodies: the first starts 01:00 with 45 minutes and is dated at its end,
        // 01:45.
        ArrayList sleep = RingParser.parsePacket(history(102, 11, true, 0x26, 3, 6, 1, 0, 0, 2, 45, 0x26, 3, 6, 1, 0x45, 0, 4, 5), "d", UTC_ONLY, NOW, NOW);
        assertEquals(45, ((Map) sleep.get(0)).get("value"));
        assertEquals("2026-03-06T01:45:00Z", ((Map) sleep.get(0)).get("recorded_at"));
        assertEquals("deep", ((Map) ((Map) sleep.get(0)).get("metadata")).get("stage"));
        assertEquals(0, ((Map) sleep.get(1)).get("value"));
        // No timeline, an unmapped command, an out-of-range value or a bad BCD date give no record.
        assertTrue(RingParser.parsePacket(packet, "d", null, NOW, NOW).isEmpty());
        assertTrue(RingParser.parsePacket(history(87, 11, true, 0x26, 3, 6, 8, 0, 0, 1, 0), "d", UTC_ONLY, NOW, NOW).isEmpty());
        // A heart rate of 0 is out of range.
        assertTrue(RingParser.parsePacket(history(34, 10, true, 0x26, 3, 6, 8, 0, 0, 0), "d", UTC_ONLY, NOW, NOW).isEmpty());
        // 0x6a is not a valid BCD minute.
        assertTrue(RingParser.parsePacket(history(34, 10, true, 0x26, 3, 6, 8, 0x6a, 0, 70), "d", UTC_ONLY, NOW, NOW).isEmpty());
    }

    @Test
    public void realTimeFramesGiveADailyStepSnapshotAndOnlyValidFramesAreRead() {
        // The last byte is the low byte of the sum of the other fifteen: 9+0x10+0x27+68 = 132 =
        // 0x84; bytes 1 to 4 hold 10000 low-first and byte 6 is 0.
        byte[] frame = {9, 0x10, 0x27, 0, 0, 68, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x84};
        // A zero in byte 6 leaves spo2 out of the live reading.
        assertFalse(RingParser.parseLiveReading("t", frame).containsKey("spo2"));
        ArrayList records = RingParser.parsePacket(frame, "d", null, NOW, NOW);
        Map record = (Map) records.get(0);
        assertEquals("steps", record.get("metric"));
        assertEquals(24, ((Map) record.get("metadata")).get("sdk_data_type"));
        // The same count later that day keeps the source id, a new count changes it.
        assertEquals(record.get("source_id"), ((Map) RingParser.parsePacket(frame, "d", null, NOW + 60000L, NOW + 60000L).get(0)).get("source_id"));
        // Check byte 9+0x11+0x27+97 = 162 = 0xa2; the step count rises to 10001 and byte 6 carries
        // 97.
        byte[] more = {9, 0x11, 0x27, 0, 0, 0, 97, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xa2};
        assertNotEquals(record.get("source_id"), ((Map) RingParser.parsePacket(more, "d", null, NOW, NOW).get(0)).get("source_id"));
        assertEquals(97, RingParser.parseLiveReading("t", more).get("spo2"));
        // Breaking the check byte makes the frame unreadable.
        frame[15]++;
        assertNull(RingParser.parseLiveReading("t", frame));
        // The check byte is right (20+0x6d+1 = 130 = 0x82), yet a frame starting with 20 still
        // gives null.
        assertNull(RingParser.parseLiveReading("t", new byte[]{20, 0x6d, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x82}));
    }

    @Test
    public void valueAndDateRulesHoldAtTheirBounds() {
        // Little-endian: the byte at the offset is the lowest.
        assertEquals(0x0102L, RingParser.readUnsigned(new byte[]{2, 1}, 0, 2));
        // Reads four bytes from offset 1 with no sign extension, so 0xfe,ff,ff,ff stays positive.
        assertEquals(0xfffffffeL, RingParser.readUnsigned(new byte[]{0, (byte) 0xfe, -1, -1, -1}, 1, 4));
        assertEquals(250, RingParser.boundedValue(250, 1, 250, true));
        // With the integer flag the value is rounded, 36.6 to 37; without it the number passes
        // through.
        assertEquals(37, RingParser.boundedValue(36.6, 1, 250, true));
        assertEquals(36.6, RingParser.boundedValue(36.6f, 1, 250, false).doubleValue(), 1e-5);
        // Both bounds are inclusive, 250 passes, 250.5 and 0 fail; NaN and null also give null.
        assertNull(RingParser.boundedValue(250.5, 1, 250, false));
        assertNull(RingParser.boundedValue(0, 1, 250, true));
        assertNull(RingParser.boundedValue(Double.NaN, 1, 250, false));
        assertNull(RingParser.boundedValue(null, 1, 250, false));
        assertEquals("2026.03.06 08:30:59", RingParser.readDateText(new byte[]{65, 0x26, 3, 6, 8, 0x30, 0x59}, 1));
        // Six bytes from offset 1 are one short of the seven BCD fields, so no text.
        assertNull(RingParser.readDateText(new byte[]{65, 0x26, 3, 6, 8, 0x30}, 1));
        // 08:30:59 in Tokyo is 23:30:59Z on 2026-03-05.
        assertEquals(Long.valueOf(1772753459000L), RingParser.parseDate("2026-03-06 08:30:59", TOKYO, "yyyy-MM-dd HH:mm:ss"));
        // February 30 is rejected rather than rolled into March.
        assertNull(RingParser.parseDate("2026-02-30 08:30:59", UTC, "yyyy-MM-dd HH:mm:ss"));
        assertNull(RingParser.parseDate("2026-03-06 08:3a:59", UTC, "yyyy-MM-dd HH:mm:ss"));
        assertNull(RingParser.parseDate(null, UTC, "yyyy-MM-dd HH:mm:ss"));
        // Milliseconds are cut, not rounded: 1999 ms formats as one second.
        assertEquals("1970-01-01T00:00:01Z", RingParser.formatTimestamp(1999L));
        // A manual record is kept up to five minutes ahead of now and from 2000 on.
        ArrayList out = new ArrayList();
        // Exactly 300000 ms ahead is kept; one more millisecond is dropped.
        RingParser.addManualRecord(out, "d", "spo2", "%", 97, NOW + 300000L, Collections.singletonMap("k", "v"), NOW);
        RingParser.addManualRecord(out, "d", "spo2", "%", 97, NOW + 300001L, new HashMap(), NOW);
        // One millisecond before 2000-01-01T00:00:00Z (946684800000), so rejected.
        RingParser.addManualRecord(out, "d", "spo2", "%", 97, 946684799999L, new HashMap(), NOW);
        RingParser.addManualRecord(out, "d", "spo2", "%", null, NOW, new HashMap(), NOW);
        assertEquals(1, out.size());
        assertEquals("v", ((Map) ((Map) out.get(0)).get("metadata")).get("k"));
        // A single record map parses back into a one-element list holding that map.
        List single = RingParser.parseMetadata((Map) out.get(0));
        assertEquals(Collections.singletonList(out.get(0)), single);
    }

    @Test
    public void oxygenExchangeFramesAndSettingsFields() {
        // A reply: scheduled, 08:30 to 22:00, every day, every 30 minutes.
        byte[] reply = {43, 2, 0x08, 0x30, 0x22, 0x00, 0x7f, 30, 0, 2, 0, 0, 0, 0, 0, 0};
        // The BCD fields read 08:30 to 22:00, 0x7f sets all seven day bits and 30 is the interval.
        assertTrue(OxygenCommand.hasWindow(reply));
        assertEquals(8, OxygenCommand.timeField(reply[2]));
        assertEquals(30, OxygenCommand.timeField(reply[3]));
        assertEquals(22, OxygenCommand.timeField(reply[4]));
        // The fixed window the plugin writes when the ring has none.
        assertTrue(OxygenCommand.hasWindow(new byte[]{42, 2, 0, 0, 35, 89, 127, 60, 0, 2, 0, 0, 0, 0, 0, 0}));
        // 0x3a has a low nibble above 9, so it is not a BCD field.
        assertNull(OxygenCommand.timeField((byte) 0x3a));
        // Hour 0x24, an empty day mask and a zero interval each make the window invalid.
        assertFalse(OxygenCommand.hasWindow(new byte[]{43, 2, 0x24, 0, 0x22, 0, 0x7f, 30, 0, 2, 0, 0, 0, 0, 0, 0}));
        assertFalse(OxygenCommand.hasWindow(new byte[]{43, 2, 0x08, 0, 0x22, 0, 0, 30, 0, 2, 0, 0, 0, 0, 0, 0}));
        assertFalse(OxygenCommand.hasWindow(new byte[]{43, 2, 0x08, 0, 0x22, 0, 0x7f, 0, 0, 2, 0, 0, 0, 0, 0, 0}));
    }

    @Test
    public void wearerProfilesAreCheckedAndOrdered() {
        Map raw = new HashMap();
        raw.put("sex", "male");
        raw.put("age", 30);
        raw.put("height", 175.4);
        raw.put("weight", 70);
        // Order is sex, age, height, weight; male is 1, female 2, missing 0, and 175.4 comes out
        // as 175.
        assertArrayEquals(new int[]{1, 30, 175, 70}, WearerParser.parse(raw));
        raw.put("sex", "female");
        assertEquals(2, WearerParser.parse(raw)[0]);
        raw.remove("sex");
        assertEquals(0, WearerParser.parse(raw)[0]);
        assertNull(WearerParser.parse(null));
        assertNull(WearerParser.parse(new HashMap()));
        // Height 251 is out of range; after height is reset, a string age is refused too.
        raw.put("height", 251);
        assertNull(WearerParser.parse(raw));
        raw.put("height", 50);
        raw.put("age", "30");
        assertNull(WearerParser.parse(raw));
    }

    @Test
    public void measurementsRefuseUnknownMetricsAndOutOfRangeValues() {
        // 101 % is out of range and weight is not a known metric.
        assertNull(Measurements.create("spo2", 101, "%", NOW, NOW));
        assertNull(Measurements.create("weight", 70, "kg", NOW, NOW));
        assertFalse(Measurements.isBoundedNumber(255L, "1"));
        // The SHA-256 of "abc", in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Measurements.digest("abc"));
    }
}
