/*
 * Firmware version text as device-info fields, for the SR device info and the X3 opcode-39 reply.
 */
package app.device;

import java.util.Collections;
import java.util.Map;

public final class HexParser {
    // {firmwareVersion: trimmed text}; a missing or blank version gives an empty map, which
    // emitDeviceInfo drops.
    public static Map parseVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("firmwareVersion", version.trim());
    }
}
