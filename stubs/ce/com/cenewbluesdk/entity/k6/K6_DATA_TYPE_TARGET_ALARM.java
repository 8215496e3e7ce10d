/*
 * Stand-in for the vendor ring SDK's goal-reached alarm entity. The ring's bytes are kept as they
 * came.
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_DATA_TYPE_TARGET_ALARM {
    private final byte[] bytes;

    public K6_DATA_TYPE_TARGET_ALARM(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
