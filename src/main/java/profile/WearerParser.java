/*
 * Reads the wearer profile the host app sends with setWearer and sync: {sex: "male" | "female",
 * age: years, height: cm, weight: kg}.
 */
package profile;

import java.util.Map;

import protocol.RingParser;

public final class WearerParser {
    /**
     * Returns {sex code, age, height, weight}, with sex code 1 for male, 2 for female and 0 when not
     * given. A missing or empty map gives null, and so does a missing age, height or weight or one
     * outside 1..120 years, 50..250 cm or 10..300 kg. Numbers are rounded to whole units.
     */
    public static int[] parse(Map raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        Number age = whole(raw.get("age"), 1, 120);
        Number height = whole(raw.get("height"), 50, 250);
        Number weight = whole(raw.get("weight"), 10, 300);
        if (age == null || height == null || weight == null) {
            return null;
        }
        Object sex = raw.get("sex");
        int code = "male".equals(sex) ? 1 : "female".equals(sex) ? 2 : 0;
        return new int[]{code, age.intValue(), height.intValue(), weight.intValue()};
    }

    private static Number whole(Object value, int min, int max) {
        return value instanceof Number ? RingParser.boundedValue((Number) value, min, max, true) : null;
    }
}
