/*
 * Stand-in for the vendor ring SDK's hardware-info entity (data type 23): screen width, height and
 * colour format, each two bytes, low byte first.
 */
package ce.com.cenewbluesdk.entity.k6;

import ce.com.cenewbluesdk.uitl.ByteUtil;

public class K6_DATA_TYPE_HARDWARE_INFO {
    private final int width;
    private final int height;
    private final int rgb;

    public K6_DATA_TYPE_HARDWARE_INFO(byte[] data) {
        width = ByteUtil.byte2ToInt(new byte[]{data[0], data[1]});
        height = ByteUtil.byte2ToInt(new byte[]{data[2], data[3]});
        rgb = ByteUtil.byte2ToInt(new byte[]{data[4], data[5]});
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRGB() {
        return rgb;
    }
}
