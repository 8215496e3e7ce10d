/*
 * Stand-in for the vendor ring SDK's sleep record (time in Unix seconds, sleep type 0..255).
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_Sleep {
    private final long sleepTime;
    private final int sleepType;

    public K6_Sleep(long sleepTime, int sleepType) {
        this.sleepTime = sleepTime;
        this.sleepType = sleepType;
    }

    public long getSleepTime() {
        return sleepTime;
    }

    public int getSleepType() {
        return sleepType;
    }
}
