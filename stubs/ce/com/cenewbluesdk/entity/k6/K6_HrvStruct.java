/*
 * Stand-in for the vendor ring SDK's HRV record (time in epoch ms, HRV in ms).
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_HrvStruct {
    private final long time;
    private final int hrvNums;

    public K6_HrvStruct(long time, int hrvNums) {
        this.time = time;
        this.hrvNums = hrvNums;
    }

    public long getTime() {
        return time;
    }

    public int getHrvNums() {
        return hrvNums;
    }
}
