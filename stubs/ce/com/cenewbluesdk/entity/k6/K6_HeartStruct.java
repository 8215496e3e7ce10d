/*
 * Stand-in for the vendor ring SDK's heart-rate record (time in epoch ms, beats per minute).
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_HeartStruct {
    private final long time;
    private final int heartNums;

    public K6_HeartStruct(long time, int heartNums) {
        this.time = time;
        this.heartNums = heartNums;
    }

    public long getTime() {
        return time;
    }

    public int getHeartNums() {
        return heartNums;
    }
}
