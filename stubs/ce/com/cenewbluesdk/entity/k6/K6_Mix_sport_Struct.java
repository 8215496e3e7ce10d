/*
 * Stand-in for the vendor ring SDK's mixed-sport record. The record's bytes are kept as they came.
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_Mix_sport_Struct {
    private final byte[] bytes;

    private K6_Mix_sport_Struct(byte[] bytes) {
        this.bytes = bytes;
    }

    public static K6_Mix_sport_Struct parse(byte[] record) {
        return new K6_Mix_sport_Struct(record.clone());
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
