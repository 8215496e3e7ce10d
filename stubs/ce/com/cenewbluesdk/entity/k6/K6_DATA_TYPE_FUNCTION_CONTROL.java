/*
 * Stand-in for the vendor ring SDK's function-control entity (data type 22): byte 0 is the weather
 * type, byte 1 holds flags: bit 0 heart-rate measure button, bit 1 SpO2, bit 2 HRV, bit 3 EDR
 * back-connect.
 */
package ce.com.cenewbluesdk.entity.k6;

public class K6_DATA_TYPE_FUNCTION_CONTROL {
    private final int weatherType;
    private final int flags;

    public K6_DATA_TYPE_FUNCTION_CONTROL(byte[] data) {
        weatherType = data[0] & 0xFF;
        flags = data[1] & 0xFF;
    }

    public int getWeatherType() {
        return weatherType;
    }

    public boolean isHr_measure_button() {
        return (flags & 1) != 0;
    }

    public boolean isHasO2() {
        return (flags & 2) != 0;
    }

    public boolean isHasHrvSupported() {
        return (flags & 4) != 0;
    }

    public boolean isSupportEdrBackConnect() {
        return (flags & 8) != 0;
    }
}
