/*
 * Stand-in for the vendor ring SDK's SpO2 sample (time in epoch ms, value in %, end marks the last
 * sample of a measurement).
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_DATA_TYPE_REAL_O2 {
    private final long time;
    private final int value;
    private final boolean end;

    public K6_DATA_TYPE_REAL_O2(long time, int value, boolean end) {
        this.time = time;
        this.value = value;
        this.end = end;
    }

    public long getTime() {
        return time;
    }

    public int getValue() {
        return value;
    }

    public boolean isEnd() {
        return end;
    }
}
