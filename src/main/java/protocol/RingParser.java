/*
 * The X3 ring protocol. Every command is a 16-byte frame: the opcode, up to 14 argument bytes, zero
 * padding, and in byte 15 the low byte of the sum of bytes 0 to 14. The ring answers under the same
 * opcode, and the opcode with the high bit set refuses the command. Multi-byte values are
 * little-endian and clock fields are BCD. 1 sets the clock (yy MM dd HH mm ss) and 65 reads it back
 * in the same form from byte 1; 2 sends the wearer {sex, age, height cm, weight kg, stride cm}; 19
 * answers the battery percent in byte 1, 39 the version in bytes 1 to 4, 20 the temperature in
 * 0.1 °C in bytes 1 and 2.
 *
 * History commands (historyCountFor > 0) answer with fixed-width records, several to a packet. Each
 * record starts with the opcode, then an index (one byte for the daily command 81, two for the
 * others), then the ring's local time: yy MM dd for 81, yy MM dd HH mm ss for the others. The last
 * packet of a transfer ends with the opcode and 0xFF. The value after the time is:
 *   34 heart rate (1 byte, bpm)         4 SpO2 (1 byte, %)
 *   81 steps of the day (4 bytes)        85 HRV (2 bytes, ms)
 *   84 temperature (2 bytes, 0.1 °C)     102 sleep: stage (1 light, 2 deep, 3 rem, 4 awake), minutes
 *   82 activity minutes: light, moderate and vigorous minutes, one byte each (sent as
 *      activity_minutes blocks rather than records)
 *   87, 86, 98 and 83 (2 bytes) are stored raw only.
 * Command 9 {1, 0} turns the ring's real-time frames on; the ring sends no other answer to it.
 * They come under opcode 9: steps of the day in bytes 1 to 4, heart rate in byte 5 and SpO2 in
 * byte 6, 0 while not measured. A manual measurement (MEASURE) fills in its metric.
 */
package protocol;

import app.metrics.Measurements;
import oxygen.OxygenCommand;
import timezone.ZoneTimeline;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;

public final class RingParser {
    public static final String PARSER_VERSION = "x3_android_protocol_20260306";
    public static final int REAL_TIME = 9;
    // Manual measurement: the metric code (1 heart rate, 2 SpO2), then 1 to start or 0 to stop.
    public static final int MEASURE = 105;
    // Sport mode: the action (1 start, 2 pause, 3 resume, 4 stop), then the sport mode.
    public static final int SPORT = 25;
    public static final int SLEEP = 102;
    public static final int ACTIVITY_MINUTES = 82;

    // Mapped history commands, their metric and unit, and {scale, lower bound, upper bound}.
    private static final int[] HISTORY_COMMANDS = {34, 4, 81, 85, 84};
    private static final String[][] HISTORY_METRICS = {
            {"heart_rate", "bpm"}, {"spo2", "%"}, {"steps", "steps"}, {"hrv", "ms"}, {"temperature", "\u00b0C"}};
    private static final double[][] HISTORY_BOUNDS = {
            {1, 1, 300}, {1, 1, 100}, {1, 0, 1000000}, {1, 1, 300}, {10, 25, 45}};
    private static final String[] SLEEP_STAGES = {"unknown", "light", "deep", "rem", "awake"};

    public static byte[] buildCommand(int opcode, int... args) {
        if (args.length > 14) {
            throw new IllegalArgumentException("A command carries at most 14 argument bytes");
        }
        byte[] frame = new byte[16];
        frame[0] = (byte) opcode;
        for (int i = 0; i < args.length; i++) {
            frame[i + 1] = (byte) args[i];
        }
        OxygenCommand.applyChecksum(frame);
        return frame;
    }

    public static byte[] buildMeasureRequest(String metric, boolean start) {
        int code = "heart_rate".equals(metric) ? 1 : "spo2".equals(metric) ? 2 : 0;
        if (code == 0) {
            throw new IllegalArgumentException("No X3 measurement for " + metric);
        }
        return buildCommand(MEASURE, code, start ? 1 : 0);
    }

    public static byte[] buildSportCommand(Integer action, int mode) {
        return buildCommand(SPORT, action, mode);
    }

    // 25 becomes 0x25.
    public static int toBcd(int value) {
        return (value / 10) << 4 | value % 10;
    }

    // Record width in bytes for a history command, 0 for every other command.
    public static int historyCountFor(int command) {
        switch (command) {
            case 81:
                return 9;
            case 34:
            case 4:
                return 10;
            case 85:
            case 84:
            case 102:
            case 87:
            case 86:
            case 98:
            case 83:
                return 11;
            case 82:
                return 12;
            default:
                return 0;
        }
    }

    public static long readUnsigned(byte[] packet, int offset, int length) {
        long value = 0L;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (packet[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * Returns null for a missing or NaN value or one outside min..max. An integer result is
     * rounded to an Integer, otherwise the value comes back as a Double.
     */
    public static Number boundedValue(Number value, double min, double max, boolean integer) {
        if (value == null) {
            return null;
        }
        double number = value.doubleValue();
        if (Double.isNaN(number) || number < min || number > max) {
            return null;
        }
        return integer ? (Number) Integer.valueOf((int) Math.round(number)) : (Number) Double.valueOf(number);
    }

    // UTC with second precision, for example 2026-03-06T08:30:00Z.
    public static String formatTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Six BCD bytes yy MM dd HH mm ss as text, for example 0x26 0x03 0x06 0x08 0x30 0x00 gives
     * "2026.03.06 08:30:00". Null when the packet ends first. A byte that is not BCD shows as its
     * hex digits, which parseDate then rejects.
     */
    public static String readDateText(byte[] packet, int offset) {
        if (packet.length < offset + 6) {
            return null;
        }
        String[] separators = {".", ".", " ", ":", ":", ""};
        StringBuilder text = new StringBuilder("20");
        for (int i = 0; i < 6; i++) {
            text.append(String.format(Locale.US, "%02x", packet[offset + i] & 0xff)).append(separators[i]);
        }
        return text.toString();
    }

    // Strict: an impossible date or trailing text gives null, and so does null text.
    public static Long parseDate(String text, TimeZone zone, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date == null || position.getIndex() != text.length() ? null : Long.valueOf(date.getTime());
    }

    /**
     * Adds one record map. A null value (one that failed its bounds) or a time before 2000 or more
     * than five minutes ahead of now adds nothing. source_id depends on the device, metric and
     * time, so the same record read again keeps its id.
     */
    public static void addManualRecord(ArrayList out, String deviceId, String metric, String unit, Number value,
                                       long observedAt, Map details, long now) {
        if (value == null || observedAt < 946684800000L || observedAt > now + 300000L) {
            return;
        }
        String recordedAt = formatTimestamp(observedAt);
        LinkedHashMap record = new LinkedHashMap();
        record.put("source_id", "x3-v1:" + Measurements.digest("x3-v1|" + deviceId.toUpperCase(Locale.ROOT) + "|" + metric + "|" + recordedAt));
        record.put("metric", metric);
        record.put("value", value);
        record.put("unit", unit);
        record.put("recorded_at", recordedAt);
        record.put("metadata", new LinkedHashMap(details));
        out.add(record);
    }

    /**
     * A checksummed 16-byte real-time frame as {observedAt, steps, heart_rate, spo2}, the two
     * metrics only when measured. Any other packet gives null.
     */
    public static LinkedHashMap parseLiveReading(String observedAt, byte[] packet) {
        if (packet.length != 16 || (packet[0] & 0xff) != REAL_TIME || !checksumValid(packet)) {
            return null;
        }
        LinkedHashMap reading = new LinkedHashMap();
        reading.put("observedAt", observedAt);
        reading.put("steps", readUnsigned(packet, 1, 4));
        Number heartRate = boundedValue(packet[5] & 0xff, 1.0, 250.0, true);
        if (heartRate != null) {
            reading.put("heart_rate", heartRate);
        }
        Number spo2 = boundedValue(packet[6] & 0xff, 1.0, 100.0, true);
        if (spo2 != null) {
            reading.put("spo2", spo2);
        }
        return reading;
    }

    /**
     * Activity-minute records (command 82) as blocks {startAt, light, moderate, vigorous}, each
     * placed by the ring's zone at its local time.
     */
    public static ArrayList parseActivityMinutes(byte[] packet, ZoneTimeline timeline) {
        ArrayList blocks = new ArrayList();
        int width = historyCountFor(ACTIVITY_MINUTES);
        for (int offset = 0; offset + width <= packet.length && (packet[offset] & 0xff) == ACTIVITY_MINUTES; offset += width) {
            Long start = recordTime(packet, offset, ACTIVITY_MINUTES, timeline);
            if (start != null) {
                LinkedHashMap block = new LinkedHashMap();
                block.put("startAt", formatTimestamp(start));
                block.put("light", packet[offset + 9] & 0xff);
                block.put("moderate", packet[offset + 10] & 0xff);
                block.put("vigorous", packet[offset + 11] & 0xff);
                blocks.add(block);
            }
        }
        return blocks;
    }

    /**
     * Record maps from one notification: the steps of a real-time frame (a daily snapshot, whose
     * source_id holds the day and count, so a repeat keeps its id), or the mapped history records
     * of a history packet, placed by the timeline. Other packets, and history without a timeline,
     * give an empty list.
     */
    public static ArrayList parsePacket(byte[] packet, String deviceId, ZoneTimeline timeline, long receivedAt, long now) {
        ArrayList records = new ArrayList();
        int command = packet.length == 0 ? 0 : packet[0] & 0xff;
        if (command == REAL_TIME) {
            LinkedHashMap live = parseLiveReading(formatTimestamp(receivedAt), packet);
            if (live != null) {
                LinkedHashMap details = details(command, "received_at");
                details.put("sdk_data_type", 24);
                details.put("aggregation", "daily_cumulative_snapshot");
                Number steps = boundedValue((Number) live.get("steps"), 0.0, 1000000.0, true);
                addManualRecord(records, deviceId, "steps", "steps", steps, receivedAt, details, now);
                if (!records.isEmpty()) {
                    ((Map) records.get(0)).put("source_id", "x3-v1:" + Measurements.digest("x3-v1|" + deviceId.toUpperCase(Locale.ROOT)
                            + "|steps|" + formatTimestamp(receivedAt).substring(0, 10) + "|" + steps));
                }
            }
            return records;
        }
        int index = 0;
        while (index < HISTORY_COMMANDS.length && HISTORY_COMMANDS[index] != command) {
            index++;
        }
        if (timeline == null || (index == HISTORY_COMMANDS.length && command != SLEEP)) {
            return records;
        }
        int width = historyCountFor(command);
        int header = command == 81 ? 5 : 9;
        for (int offset = 0; offset + width <= packet.length && (packet[offset] & 0xff) == command; offset += width) {
            Long at = recordTime(packet, offset, command, timeline);
            if (at == null) {
                continue;
            }
            LinkedHashMap details = details(command, "ring_local_time");
            if (command == SLEEP) {
                // Like the SR sleep records: the value is the minutes asleep, 0 for awake or unknown
                // stages, and the record is dated at the end of the interval.
                int stage = packet[offset + 9] & 0xff;
                int minutes = packet[offset + 10] & 0xff;
                String name = SLEEP_STAGES[stage < SLEEP_STAGES.length ? stage : 0];
                details.put("stage", name);
                details.put("raw_stage", stage);
                details.put("start_at", formatTimestamp(at));
                boolean asleep = stage >= 1 && stage <= 3;
                addManualRecord(records, deviceId, "sleep_duration", "min", asleep ? minutes : 0, at + minutes * 60000L, details, now);
            } else {
                double[] bounds = HISTORY_BOUNDS[index];
                double value = readUnsigned(packet, offset + header, width - header) / bounds[0];
                addManualRecord(records, deviceId, HISTORY_METRICS[index][0], HISTORY_METRICS[index][1],
                        boundedValue(value, bounds[1], bounds[2], bounds[0] == 1), at, details, now);
            }
        }
        return records;
    }

    // The records a manual measurement hands on: just the one record.
    public static List parseMetadata(Map record) {
        return listOf(record);
    }

    public static <T> List<T> listOf(T element) {
        return CollectionsKt.listOf(element);
    }

    private static LinkedHashMap details(int command, String timeBasis) {
        LinkedHashMap details = new LinkedHashMap();
        details.put("vendor", "x3");
        details.put("mapping_version", "x3-v1");
        details.put("protocol_opcode", command);
        details.put("time_basis", timeBasis);
        details.put("parser", PARSER_VERSION);
        return details;
    }

    private static boolean checksumValid(byte[] packet) {
        byte[] check = packet.clone();
        OxygenCommand.applyChecksum(check);
        return check[15] == packet[15];
    }

    // The local time of the record at offset (midnight for command 81), or null when a field is not BCD.
    private static Long recordTime(byte[] packet, int offset, int command, ZoneTimeline timeline) {
        int[] fields = new int[6];
        int count = command == 81 ? 3 : 6;
        for (int i = 0; i < count; i++) {
            Object field = OxygenCommand.timeField(packet[offset + (command == 81 ? 2 : 3) + i]);
            if (field == null) {
                return null;
            }
            fields[i] = (Integer) field;
        }
        return timeline.toMillis(2000 + fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
    }
}
