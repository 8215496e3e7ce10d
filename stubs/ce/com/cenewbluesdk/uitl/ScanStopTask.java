/*
 * Stand-in for the vendor ring SDK class of this name, which the mixed-sport parser uses as a
 * sequential byte reader. readBytes throws IndexOutOfBoundsException past the end.
 */
package ce.com.cenewbluesdk.uitl;

import java.util.Arrays;

public final class ScanStopTask {
    private final byte[] data;
    private int position;

    public ScanStopTask(byte[] data) {
        this.data = data;
    }

    public byte[] readBytes(int count) {
        if (count < 0 || position + count > data.length) {
            throw new IndexOutOfBoundsException("read " + count + " at " + position + " of " + data.length);
        }
        byte[] out = Arrays.copyOfRange(data, position, position + count);
        position += count;
        return out;
    }
}
