/*
 * Stand-in for the vendor ring SDK's temperature record (time in epoch ms, value in °C).
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_TempStruct {
    private final long time;
    private final float tempValue;

    public K6_TempStruct(long time, float tempValue) {
        this.time = time;
        this.tempValue = tempValue;
    }

    public long getTime() {
        return time;
    }

    public float getTempValue() {
        return tempValue;
    }
}
