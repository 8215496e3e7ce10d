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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

public class RingParserTest {
    static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");
    static final ZoneTimeline UTC_ONLY = new ZoneTimeline(new long[]{Long.MIN_VALUE}, new TimeZone[]{UTC});
    static final long NOW = 1772800000000L; // 2026-03-06T12:26:40Z

    static int sum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 15; i++) sum += frame[i] & 0xff;
        return sum & 0xff;
    }

    // A history packet: each record is the opcode, its index bytes and the given body, then the end marker.
    static byte[] history(int command, boolean last, int... body) {
        int width = RingParser.historyCountFor(command);
        int header = command == 81 ? 2 : 3;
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
    public void commandsAreChecksummedSixteenByteFrames() {
        byte[] recording = RingParser.buildCommand(0x35, 2, 1);
        assertEquals(16, recording.length);
        assertArrayEquals(new byte[]{53, 2, 1, 0}, Arrays.copyOf(recording, 4));
        assertEquals(sum(recording), recording[15] & 0xff);
        assertArrayEquals(new byte[]{25, 1, 7, 0}, Arrays.copyOf(RingParser.buildSportCommand(1, 7), 4));
        assertArrayEquals(new byte[]{105, 1, 1}, Arrays.copyOf(RingParser.buildMeasureRequest("heart_rate", true), 3));
        assertArrayEquals(new byte[]{105, 2, 0}, Arrays.copyOf(RingParser.buildMeasureRequest("spo2", false), 3));
        assertArrayEquals(new byte[]{0x47, 0}, Arrays.copyOf(RingParser.buildCommand(0x47), 2));
        assertEquals(0x25, RingParser.toBcd(25));
        assertEquals(0x09, RingParser.toBcd(9));
        try {
            RingParser.buildMeasureRequest("hrv", true);
            throw new AssertionError("hrv has no X3 measurement");
        } catch (IllegalArgumentException expected) {
        }
        try {
            RingParser.buildCommand(1, new int[15]);
            throw new AssertionError("15 arguments do not fit");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void historyRecordsParseIntoRecordMaps() {
        // Two heart-rate records at 2026-03-06 08:30:00 and 08:31:00 local (UTC), then the end marker.
        byte[] packet = history(34, true, 0x26, 3, 6, 8, 0x30, 0, 72, 0x26, 3, 6, 8, 0x31, 0, 75);
        ArrayList records = RingParser.parsePacket(packet, "aa:bb", UTC_ONLY, NOW, NOW);
        assertEquals(2, records.size());
        Map first = (Map) records.get(0);
        assertEquals("heart_rate", first.get("metric"));
        assertEquals(72, first.get("value"));
        assertEquals("bpm", first.get("unit"));
        assertEquals("2026-03-06T08:30:00Z", first.get("recorded_at"));
        assertEquals(34, ((Map) first.get("metadata")).get("protocol_opcode"));
        assertTrue(((String) first.get("source_id")).startsWith("x3-v1:"));
        assertEquals(first.get("source_id"),
                ((Map) RingParser.parsePacket(packet, "AA:BB", UTC_ONLY, NOW, NOW).get(0)).get("source_id"));
        // Temperature in tenths, daily steps dated at local midnight in Tokyo, sleep dated at its end.
        ZoneTimeline tokyo = new ZoneTimeline(new long[]{Long.MIN_VALUE}, new TimeZone[]{TOKYO});
        Map temperature = (Map) RingParser.parsePacket(history(84, false, 0x26, 3, 6, 8, 0, 0, 0x6d, 1), "d", tokyo, NOW, NOW).get(0);
        assertEquals(36.5, temperature.get("value"));
        assertEquals("2026-03-05T23:00:00Z", temperature.get("recorded_at"));
        Map steps = (Map) RingParser.parsePacket(history(81, true, 0x26, 3, 6, 0x10, 0x27, 0, 0), "d", tokyo, NOW, NOW).get(0);
        assertEquals(10000, steps.get("value"));
        assertEquals("2026-03-05T15:00:00Z", steps.get("recorded_at"));
        ArrayList sleep = RingParser.parsePacket(history(102, true, 0x26, 3, 6, 1, 0, 0, 2, 45, 0x26, 3, 6, 1, 0x45, 0, 4, 5), "d", UTC_ONLY, NOW, NOW);
        assertEquals(45, ((Map) sleep.get(0)).get("value"));
        assertEquals("2026-03-06T01:45:00Z", ((Map) sleep.get(0)).get("recorded_at"));
        assertEquals("deep", ((Map) ((Map) sleep.get(0)).get("metadata")).get("stage"));
        assertEquals(0, ((Map) sleep.get(1)).get("value"));
        // No timeline, an unmapped command, an out-of-range value or a bad BCD date give no record.
        assertTrue(RingParser.parsePacket(packet, "d", null, NOW, NOW).isEmpty());
        assertTrue(RingParser.parsePacket(history(87, true, 0x26, 3, 6, 8, 0, 0, 1, 0), "d", UTC_ONLY, NOW, NOW).isEmpty());
        assertTrue(RingParser.parsePacket(history(34, true, 0x26, 3, 6, 8, 0, 0, 0), "d", UTC_ONLY, NOW, NOW).isEmpty());
        assertTrue(RingParser.parsePacket(history(34, true, 0x26, 3, 6, 8, 0x6a, 0, 70), "d", UTC_ONLY, NOW, NOW).isEmpty());
    }

    @Test
    public void realTimeFramesGiveLiveReadingsAndADailyStepSnapshot() {
        byte[] frame = RingParser.buildCommand(RingParser.REAL_TIME, 0x10, 0x27, 0, 0, 68, 0);
        Map live = RingParser.parseLiveReading("2026-03-06T12:00:00Z", frame);
        assertEquals("2026-03-06T12:00:00Z", live.get("observedAt"));
        assertEquals(10000L, live.get("steps"));
        assertEquals(68, live.get("heart_rate"));
        assertFalse(live.containsKey("spo2"));
        ArrayList records = RingParser.parsePacket(frame, "d", null, NOW, NOW);
        Map record = (Map) records.get(0);
        assertEquals("steps", record.get("metric"));
        assertEquals(24, ((Map) record.get("metadata")).get("sdk_data_type"));
        // The same count later that day keeps the source id, a new count changes it.
        assertEquals(record.get("source_id"), ((Map) RingParser.parsePacket(frame, "d", null, NOW + 60000L, NOW + 60000L).get(0)).get("source_id"));
        byte[] more = RingParser.buildCommand(RingParser.REAL_TIME, 0x11, 0x27, 0, 0, 0, 97);
        assertNotEquals(record.get("source_id"), ((Map) RingParser.parsePacket(more, "d", null, NOW, NOW).get(0)).get("source_id"));
        assertEquals(97, RingParser.parseLiveReading("t", more).get("spo2"));
        frame[15]++;
        assertNull(RingParser.parseLiveReading("t", frame));
        assertNull(RingParser.parseLiveReading("t", RingParser.buildCommand(20, 0x6d, 1)));
    }

    @Test
    public void activityMinutesArePlacedByTheRingsZoneAtTheTime() {
        // UTC until 2026-03-06T00:00:00Z, Tokyo from then on.
        long change = 1772755200000L;
        ZoneTimeline timeline = new ZoneTimeline(new long[]{0L, change}, new TimeZone[]{UTC, TOKYO});
        byte[] packet = history(82, true, 0x26, 3, 5, 0x20, 0, 0, 10, 5, 1, 0x26, 3, 6, 0x10, 0, 0, 30, 20, 10);
        ArrayList blocks = RingParser.parseActivityMinutes(packet, timeline);
        assertEquals(2, blocks.size());
        Map evening = (Map) blocks.get(0);
        assertEquals("2026-03-05T20:00:00Z", evening.get("startAt"));
        assertEquals(10, evening.get("light"));
        assertEquals(5, evening.get("moderate"));
        assertEquals(1, evening.get("vigorous"));
        assertEquals("2026-03-06T01:00:00Z", ((Map) blocks.get(1)).get("startAt"));
        assertEquals(30, ((Map) blocks.get(1)).get("light"));
        assertNull(timeline.toMillis(2026, 2, 30, 0, 0, 0));
    }

    @Test
    public void valueAndDateRulesHoldAtTheirBounds() {
        assertEquals(0x0102L, RingParser.readUnsigned(new byte[]{2, 1}, 0, 2));
        assertEquals(0xfffffffeL, RingParser.readUnsigned(new byte[]{0, (byte) 0xfe, -1, -1, -1}, 1, 4));
        assertEquals(250, RingParser.boundedValue(250, 1, 250, true));
        assertEquals(37, RingParser.boundedValue(36.6, 1, 250, true));
        assertEquals(36.6, RingParser.boundedValue(36.6f, 1, 250, false).doubleValue(), 1e-5);
        assertNull(RingParser.boundedValue(250.5, 1, 250, false));
        assertNull(RingParser.boundedValue(0, 1, 250, true));
        assertNull(RingParser.boundedValue(Double.NaN, 1, 250, false));
        assertNull(RingParser.boundedValue(null, 1, 250, false));
        assertEquals("2026.03.06 08:30:59", RingParser.readDateText(new byte[]{65, 0x26, 3, 6, 8, 0x30, 0x59}, 1));
        assertNull(RingParser.readDateText(new byte[]{65, 0x26, 3, 6, 8, 0x30}, 1));
        assertEquals(Long.valueOf(1772753459000L), RingParser.parseDate("2026-03-06 08:30:59", TOKYO, "yyyy-MM-dd HH:mm:ss"));
        assertNull(RingParser.parseDate("2026-02-30 08:30:59", UTC, "yyyy-MM-dd HH:mm:ss"));
        assertNull(RingParser.parseDate("2026-03-06 08:3a:59", UTC, "yyyy-MM-dd HH:mm:ss"));
        assertNull(RingParser.parseDate(null, UTC, "yyyy-MM-dd HH:mm:ss"));
        assertEquals("1970-01-01T00:00:01Z", RingParser.formatTimestamp(1999L));
        // A manual record is kept up to five minutes ahead of now and from 2000 on.
        ArrayList out = new ArrayList();
        RingParser.addManualRecord(out, "d", "spo2", "%", 97, NOW + 300000L, Collections.singletonMap("k", "v"), NOW);
        RingParser.addManualRecord(out, "d", "spo2", "%", 97, NOW + 300001L, new HashMap(), NOW);
        RingParser.addManualRecord(out, "d", "spo2", "%", 97, 946684799999L, new HashMap(), NOW);
        RingParser.addManualRecord(out, "d", "spo2", "%", null, NOW, new HashMap(), NOW);
        assertEquals(1, out.size());
        assertEquals("v", ((Map) ((Map) out.get(0)).get("metadata")).get("k"));
        List single = RingParser.parseMetadata((Map) out.get(0));
        assertEquals(Collections.singletonList(out.get(0)), single);
        assertEquals(Collections.singletonList("x"), RingParser.listOf("x"));
    }

    @Test
    public void oxygenExchangeFramesAndSettingsFields() {
        OxygenCommand command = new OxygenCommand(Boolean.TRUE);
        byte[] first = command.firstPacket();
        assertEquals(1, command.state);
        assertEquals(Boolean.TRUE, command.target);
        assertArrayEquals(new byte[]{43, 2, 0}, Arrays.copyOf(first, 3));
        assertEquals(sum(first), first[15] & 0xff);
        // A reply: scheduled, 08:30 to 22:00, every day, every 30 minutes.
        byte[] reply = {43, 2, 0x08, 0x30, 0x22, 0x00, 0x7f, 30, 0, 2, 0, 0, 0, 0, 0, 0};
        OxygenCommand.applyChecksum(reply);
        assertTrue(OxygenCommand.hasWindow(reply));
        assertEquals(8, OxygenCommand.timeField(reply[2]));
        assertEquals(30, OxygenCommand.timeField(reply[3]));
        assertEquals(22, OxygenCommand.timeField(reply[4]));
        // The fixed window the plugin writes when the ring has none.
        assertTrue(OxygenCommand.hasWindow(new byte[]{42, 2, 0, 0, 35, 89, 127, 60, 0, 2, 0, 0, 0, 0, 0, 0}));
        assertNull(OxygenCommand.timeField((byte) 0x3a));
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
        assertArrayEquals(new int[]{1, 30, 175, 70}, WearerParser.parse(raw));
        raw.put("sex", "female");
        assertEquals(2, WearerParser.parse(raw)[0]);
        raw.remove("sex");
        assertEquals(0, WearerParser.parse(raw)[0]);
        assertNull(WearerParser.parse(null));
        assertNull(WearerParser.parse(new HashMap()));
        raw.put("height", 251);
        assertNull(WearerParser.parse(raw));
        raw.put("height", 50);
        raw.put("age", "30");
        assertNull(WearerParser.parse(raw));
    }

    @Test
    public void measurementsBuildCheckedRecords() {
        Map<String, Object> record = Measurements.create("spo2", 97, "%", NOW, NOW);
        assertEquals("spo2", record.get("metric"));
        assertEquals(97, record.get("value"));
        assertEquals("2026-03-06T12:26:40Z", record.get("recorded_at"));
        ((Map) record.get("metadata")).put("measurement_mode", "manual");
        assertTrue(((String) record.get("source_id")).startsWith("sr-v1:"));
        assertNull(Measurements.create("spo2", 101, "%", NOW, NOW));
        assertNull(Measurements.create("spo2", 97, "%", NOW + 300001L, NOW));
        assertNull(Measurements.create("weight", 70, "kg", NOW, NOW));
        assertTrue(Measurements.isBoundedNumber(255L, 255));
        assertFalse(Measurements.isBoundedNumber(255L, 256));
        assertFalse(Measurements.isBoundedNumber(255L, -1));
        assertFalse(Measurements.isBoundedNumber(255L, "1"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Measurements.digest("abc"));
    }
}
