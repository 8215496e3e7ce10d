/*
 * Stand-in for the vendor ring SDK's byte helpers. Both read two bytes, low byte first:
 * byte2ToInt as unsigned (0..65535, counts and sizes), byte2ToInt2 as signed (-32768..32767,
 * motion values that can go negative).
 */
package ce.com.cenewbluesdk.uitl;

public final class ByteUtil {
    private ByteUtil() {
    }

    public static int byte2ToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8;
    }

    public static int byte2ToInt2(byte[] bytes) {
        return (short) byte2ToInt(bytes);
    }
}
