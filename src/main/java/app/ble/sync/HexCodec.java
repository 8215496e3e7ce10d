/*
 * Holds a stored sync reference: the send time, device and local reference times, and records per
 * command. It also offers static hex conversion helpers.
 */
package app.ble.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class HexCodec {
    public long sentTime;
    public final HashMap recordsByType = new HashMap();
    public final ArrayList recordList = new ArrayList();
    public long deviceRefTime;
    public long localRefTime;

    /**
     * Reads two characters per byte, so an odd trailing character is ignored. For example, "0aff"
     * gives {10, -1}.
     */
    public static byte[] decode(String hex) {
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int idx = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(idx, idx + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 255 makes -1 print as ff.
            sb.append(String.format(Locale.US, "%02x", b & 255));
        }
        return sb.toString();
    }
}
