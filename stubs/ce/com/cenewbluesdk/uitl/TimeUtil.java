/*
 * Stand-in for the vendor ring SDK's time helper. The ring counts Unix seconds; s2CForDev turns
 * them into a Calendar at that instant, in the phone's zone when local is true, else in UTC.
 */
package ce.com.cenewbluesdk.uitl;

import java.util.Calendar;
import java.util.TimeZone;

public final class TimeUtil {
    private TimeUtil() {
    }

    public static Calendar s2CForDev(long devSeconds, boolean local) {
        Calendar calendar = Calendar.getInstance(local ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(devSeconds * 1000L);
        return calendar;
    }
}
