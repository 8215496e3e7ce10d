/*
 * Stand-in for the vendor ring SDK's gesture setting entity. The ring's bytes are kept as they
 * came.
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_DATA_TYPE_GESTURE_CONFIG {
    private final byte[] bytes;

    public K6_DATA_TYPE_GESTURE_CONFIG(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
