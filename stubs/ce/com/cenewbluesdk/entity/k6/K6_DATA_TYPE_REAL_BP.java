/*
 * Stand-in for the vendor ring SDK's blood-pressure record: 10 bytes, low byte first: time (Unix
 * seconds, 4 bytes), systolic, diastolic and heart rate (2 bytes each).
 */
package ce.com.cenewbluesdk.entity.k6;

import ce.com.cenewbluesdk.uitl.ByteUtil;

public class K6_DATA_TYPE_REAL_BP {
    private final long time;
    private final int systolic;
    private final int diastolic;
    private final int heart;

    public K6_DATA_TYPE_REAL_BP(byte[] data) {
        time = ByteUtil.byte2ToInt(new byte[]{data[0], data[1]})
                | (long) ByteUtil.byte2ToInt(new byte[]{data[2], data[3]}) << 16;
        systolic = ByteUtil.byte2ToInt(new byte[]{data[4], data[5]});
        diastolic = ByteUtil.byte2ToInt(new byte[]{data[6], data[7]});
        heart = ByteUtil.byte2ToInt(new byte[]{data[8], data[9]});
    }

    public static int getItemSize() {
        return 10;
    }

    @Override
    public String toString() {
        return "BP{time=" + time + ", systolic=" + systolic + ", diastolic=" + diastolic + ", heart=" + heart + "}";
    }
}
