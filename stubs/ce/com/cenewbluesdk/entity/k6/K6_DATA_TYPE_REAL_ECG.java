/*
 * Stand-in for the vendor ring SDK's ECG sample: 8 bytes, low byte first: time (Unix seconds, 4
 * bytes) and the signed sample value (4 bytes).
 */
package ce.com.cenewbluesdk.entity.k6;

import ce.com.cenewbluesdk.uitl.ByteUtil;

public class K6_DATA_TYPE_REAL_ECG {
    private final long time;
    private final int value;

    public K6_DATA_TYPE_REAL_ECG(byte[] data) {
        time = ByteUtil.byte2ToInt(new byte[]{data[0], data[1]})
                | (long) ByteUtil.byte2ToInt(new byte[]{data[2], data[3]}) << 16;
        value = ByteUtil.byte2ToInt(new byte[]{data[4], data[5]}) | ByteUtil.byte2ToInt2(new byte[]{data[6], data[7]}) << 16;
    }

    public static int getItemSize() {
        return 8;
    }

    @Override
    public String toString() {
        return "ECG{time=" + time + ", value=" + value + "}";
    }
}
