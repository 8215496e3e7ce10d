/*
 * Stand-in for the vendor ring SDK's command sender (BluetoothHelper.getSendBlueData() and
 * CEDevK6Proxy.getSendHelper()). Each command is one packet (command 1) queued to the ring; the
 * data types below are this stand-in's.
 */
package ce.com.cenewbluesdk.proxy;

import ce.com.cenewbluesdk.entity.CEDevData;
import ce.com.cenewbluesdk.entity.k6.K6_SendUserInfo;

import java.util.TimeZone;

public final class K6SendHelper {
    /** Empty payload: send the stored history. */
    public static final int SYN_DEV_DATA = 100;
    /** Empty payload: send device info and battery. */
    public static final int DEV_INFO = 101;
    /** Phone time: Unix seconds (4 bytes) and zone offset in minutes (2 bytes, signed), low byte first. */
    public static final int SYNC_INFO = 102;
    /** One byte each, 1 on / 0 off. */
    public static final int HEART_RATE_SWITCH = 104;
    public static final int HRV_SWITCH = 105;
    public static final int BLOOD_OXYGEN_DETECTION = 106;
    /** One byte: the pairing result the app confirms. */
    public static final int PAIR_FINISH = 120;

    private final CEDevK6Proxy proxy;

    K6SendHelper(CEDevK6Proxy proxy) {
        this.proxy = proxy;
    }

    public void sendUserInfo(K6_SendUserInfo info) {
        proxy.send(info.toCEDevData());
    }

    public void sendHeartRateSwitch(Integer onoff) {
        send(HEART_RATE_SWITCH, new byte[]{onoff.byteValue()});
    }

    public void sendHRVSwitch(Integer onoff) {
        send(HRV_SWITCH, new byte[]{onoff.byteValue()});
    }

    public void sendBloodOxygenDetection(int onoff) {
        send(BLOOD_OXYGEN_DETECTION, new byte[]{(byte) onoff});
    }

    public void sendDevInfo() {
        send(DEV_INFO, new byte[0]);
    }

    public void sendSyncInfo() {
        long now = System.currentTimeMillis();
        long seconds = now / 1000L;
        int offset = TimeZone.getDefault().getOffset(now) / 60000;
        send(SYNC_INFO, new byte[]{(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16),
                (byte) (seconds >> 24), (byte) offset, (byte) (offset >> 8)});
    }

    public void synDevData() {
        send(SYN_DEV_DATA, new byte[0]);
    }

    public void devicePairFinish(int result) {
        send(PAIR_FINISH, new byte[]{(byte) result});
    }

    private void send(int dataType, byte[] payload) {
        CEDevData packet = new CEDevData(1, dataType);
        packet.setData(payload);
        packet.setItemL(payload.length);
        packet.setItemNumber(1);
        proxy.send(packet);
    }
}
