/*
 * One blood-oxygen monitoring exchange with the X3 ring, driven by RingBridgePlugin.onX3Packet:
 * state 1 reads the settings, 2 writes them, 3 reads them back to confirm, 4 is done. target is the
 * requested on/off state (null for a plain read), error the failure code, pending the written
 * request and settings the decoded result. Frames are 16 bytes: opcode 43 reads and 42 writes;
 * byte 1 is the mode (0 off, 2 scheduled), bytes 2 to 5 the start hour and minute and end hour and
 * minute in BCD, byte 6 the weekday mask, bytes 7 and 8 the interval in minutes (little-endian),
 * byte 9 is 2 and byte 15 the checksum.
 */
package oxygen;

public final class OxygenCommand {
    public Object target;
    public int state;
    public Object error;
    public Object pending;
    public Object settings;

    public OxygenCommand(Boolean target) {
        this.target = target;
    }

    // The read request that opens the exchange.
    public final byte[] firstPacket() {
        this.state = 1;
        byte[] packet = new byte[16];
        packet[0] = 43;
        packet[1] = 2;
        applyChecksum(packet);
        return packet;
    }

    // Byte 15 becomes the low byte of the sum of bytes 0 to 14.
    public static void applyChecksum(byte[] packet) {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum += packet[i] & 0xff;
        }
        packet[15] = (byte) sum;
    }

    // A usable schedule: valid start and end times, at least one weekday and a non-zero interval.
    public static boolean hasWindow(byte[] packet) {
        Object startHour = timeField(packet[2]);
        Object startMinute = timeField(packet[3]);
        Object endHour = timeField(packet[4]);
        Object endMinute = timeField(packet[5]);
        return startHour != null && (Integer) startHour < 24 && startMinute != null && (Integer) startMinute < 60
                && endHour != null && (Integer) endHour < 24 && endMinute != null && (Integer) endMinute < 60
                && (packet[6] & 0x7f) != 0 && ((packet[8] & 0xff) << 8 | packet[7] & 0xff) != 0;
    }

    // A BCD byte as its number, 0x23 giving 23, or null when a nibble is above 9.
    public static Object timeField(byte value) {
        int high = (value >> 4) & 15;
        int low = value & 15;
        return high > 9 || low > 9 ? null : Integer.valueOf(high * 10 + low);
    }
}
