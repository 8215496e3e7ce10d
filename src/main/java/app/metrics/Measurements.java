/*
 * Record maps for SR ring readings, and the checks and digest that the stored rows share with the
 * X3 records.
 */
package app.metrics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import protocol.RingParser;

public final class Measurements {
    /**
     * {source_id, metric, value, unit, recorded_at, metadata} with a mutable metadata map, or null
     * for an unknown metric, a value outside the metric's range, or a time before 2000 or more than
     * five minutes ahead of now.
     */
    public static Map<String, Object> create(String metric, Number value, String unit, long recordedAt, long now) {
        double[] bounds;
        switch (metric) {
            case "heart_rate":
                bounds = new double[]{1, 300};
                break;
            case "spo2":
                bounds = new double[]{1, 100};
                break;
            case "hrv":
                bounds = new double[]{1, 300};
                break;
            case "temperature":
                bounds = new double[]{25, 45};
                break;
            case "steps":
                bounds = new double[]{0, 1000000};
                break;
            default:
                return null;
        }
        if (RingParser.boundedValue(value, bounds[0], bounds[1], false) == null
                || recordedAt < 946684800000L || recordedAt > now + 300000L) {
            return null;
        }
        String recordedText = RingParser.formatTimestamp(recordedAt);
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("vendor", "sr");
        metadata.put("mapping_version", "sr-v1");
        metadata.put("time_basis", "device_time");
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("source_id", "sr-v1:" + digest("sr-v1|" + metric + "|" + recordedText + "|" + value));
        record.put("metric", metric);
        record.put("value", value);
        record.put("unit", unit);
        record.put("recorded_at", recordedText);
        record.put("metadata", metadata);
        return record;
    }

    // A Number from 0 to max.
    public static boolean isBoundedNumber(long max, Object value) {
        return value instanceof Number && ((Number) value).doubleValue() >= 0.0 && ((Number) value).doubleValue() <= max;
    }

    // Lower-case hex SHA-256 of the UTF-8 text.
    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
