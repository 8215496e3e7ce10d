/*
 * The ring's time-zone history: zones[i] applies from starts[i] (epoch milliseconds) until the
 * next start. The ring dates its records in local wall-clock time, and toMillis places such a time
 * in the zone that was current then.
 */
package timezone;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class ZoneTimeline {
    public final long[] starts;
    public final TimeZone[] zones;

    public ZoneTimeline(long[] starts, TimeZone[] zones) {
        this.starts = starts;
        this.zones = zones;
    }

    /**
     * Tries the zones from the newest back and takes the first whose reading of the local time
     * falls at or after its start; the oldest zone takes everything earlier. month is 1-based. An
     * impossible date gives null.
     */
    public final Long toMillis(int year, int month, int day, int hour, int minute, int second) {
        for (int i = zones.length - 1; i >= 0; i--) {
            Calendar calendar = Calendar.getInstance(zones[i], Locale.US);
            calendar.clear();
            calendar.setLenient(false);
            try {
                calendar.set(year, month - 1, day, hour, minute, second);
                long millis = calendar.getTimeInMillis();
                if (millis >= starts[i] || i == 0) {
                    return millis;
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
