/*
 * Stand-in for the vendor ring SDK's packet: command, data type, item length, item count and
 * payload. On the link a packet is one frame: a 10-byte header (0, cmd, pages = 1, page index = 0,
 * flags = 0, data type, payload length as 2 bytes little-endian, item length, item count) followed
 * by the payload.
 */
package ce.com.cenewbluesdk.entity;

public class CEDevData {
    public static final int HEADER_LENGTH = 10;

    private final int cmd;
    private final int dataType;
    private byte[] data = new byte[0];
    private int itemL;
    private int itemNumber;

    public CEDevData(int cmd, int dataType) {
        this.cmd = cmd;
        this.dataType = dataType;
    }

    public int getCmd() {
        return cmd;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getItemL() {
        return itemL;
    }

    public void setItemL(int itemL) {
        this.itemL = itemL;
    }

    public int getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(int itemNumber) {
        this.itemNumber = itemNumber;
    }

    public byte[] toFrame() {
        byte[] frame = new byte[HEADER_LENGTH + data.length];
        frame[1] = (byte) cmd;
        frame[2] = 1;
        frame[5] = (byte) dataType;
        frame[6] = (byte) data.length;
        frame[7] = (byte) (data.length >> 8);
        frame[8] = (byte) itemL;
        frame[9] = (byte) itemNumber;
        System.arraycopy(data, 0, frame, HEADER_LENGTH, data.length);
        return frame;
    }

    /** "type N: HEX" (the data type and the payload), as the example runner prints what was sent. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("type " + dataType + ":");
        for (byte b : data) out.append(String.format(" %02x", b & 0xFF));
        return out.toString();
    }

    /** Reads a frame back; null when it is not one (too short, wrong first byte, cut payload). */
    public static CEDevData fromFrame(byte[] frame) {
        if (frame == null || frame.length < HEADER_LENGTH || frame[0] != 0) return null;
        int length = (frame[6] & 0xFF) | (frame[7] & 0xFF) << 8;
        if (frame.length < HEADER_LENGTH + length) return null;
        CEDevData packet = new CEDevData(frame[1] & 0xFF, frame[5] & 0xFF);
        byte[] payload = new byte[length];
        System.arraycopy(frame, HEADER_LENGTH, payload, 0, length);
        packet.setData(payload);
        packet.setItemL(frame[8] & 0xFF);
        packet.setItemNumber(frame[9] & 0xFF);
        return packet;
    }
}
