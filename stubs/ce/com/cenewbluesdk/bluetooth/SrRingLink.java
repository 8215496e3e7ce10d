/*
 * Stands in for the SR ring itself (a device; no real Bluetooth here). The SDK's transport
 * (CEBlueToothBase) attaches to it when BluetoothHelper.initProxy builds the proxy. The example
 * runner and the tests drive it:
 *   setState(0|1|2)             the connection state the ring reports (0 disconnected, 1
 *                               connected, 2 connecting); reaches "RCVD_BLUE_CONNECT_STATE_CHANGE"
 *   receive(dataType, payload)  a frame from the ring; the SDK routes it by data type to its
 *                               ProcessDATA_TYPE_* parser (e.g. 120 pair finish, 22 function
 *                               control)
 *   sleep/steps/heartRate/hrv/temperature/spo2/battery/deviceInfo(...)  typed records the SDK
 *                               publishes under their tags
 *   sent / sentPayloads(type)   what the app sent to the ring, as packets (data types:
 *                               K6SendHelper's constants, K6_SendUserInfo.DATA_TYPE)
 *   address() / connectRequests the address of the last connect request, and their number
 * Frames and records need state 1; the ring takes writes only in state 1.
 */
package ce.com.cenewbluesdk.bluetooth;

import ce.com.cenewbluesdk.entity.CEDevData;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_BATTERY_INFO;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_REAL_O2;
import ce.com.cenewbluesdk.entity.k6.K6_DevInfoStruct;
import ce.com.cenewbluesdk.entity.k6.K6_HeartStruct;
import ce.com.cenewbluesdk.entity.k6.K6_HrvStruct;
import ce.com.cenewbluesdk.entity.k6.K6_Sleep;
import ce.com.cenewbluesdk.entity.k6.K6_Sport;
import ce.com.cenewbluesdk.entity.k6.K6_TempStruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SrRingLink {
    private static final SrRingLink INSTANCE = new SrRingLink();

    /** Every packet the app wrote to the ring, in order. */
    public final List<CEDevData> sent = Collections.synchronizedList(new ArrayList<>());
    public volatile int connectRequests;
    private volatile CEBlueToothBase transport;
    private volatile int state;
    private volatile String address;

    public static SrRingLink get() {
        return INSTANCE;
    }

    synchronized void attach(CEBlueToothBase transport) {
        this.transport = transport;
        state = 0;
    }

    synchronized void detach(CEBlueToothBase transport) {
        if (this.transport == transport) this.transport = null;
    }

    void connect(CEBlueToothBase from, String address) {
        if (from != transport) return;
        this.address = address;
        connectRequests++;
    }

    void disconnect(CEBlueToothBase from) {
        if (from == transport && state != 0) setState(0);
    }

    boolean write(CEBlueToothBase from, byte[] frame) {
        if (from != transport || state != 1) return false;
        sent.add(CEDevData.fromFrame(frame));
        return true;
    }

    public String address() {
        return address;
    }

    public int state() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        CEBlueToothBase current = transport;
        if (current != null) current.onConnectStateChange(state);
    }

    public void receive(int dataType, byte[] payload) {
        CEDevData packet = new CEDevData(1, dataType);
        packet.setData(payload);
        connected().onReceive(packet.toFrame());
    }

    /** Payloads the app sent with this data type, in order. */
    public List<byte[]> sentPayloads(int dataType) {
        List<byte[]> out = new ArrayList<>();
        synchronized (sent) {
            for (CEDevData packet : sent) if (packet.getDataType() == dataType) out.add(packet.getData());
        }
        return out;
    }

    public void sleep(K6_Sleep... records) {
        records("RCVD_SLEEP_DATA_k6", records);
    }

    public void steps(K6_Sport... records) {
        records("RCVD_SPORT_DATA_k6", records);
    }

    /** stream: "RCVD_Daily_Heart_k6", "RCVD_Sport_Heart_k6" or "RCVD_SPORT_HEART_FOR_SHOW" (live). */
    public void heartRate(String stream, K6_HeartStruct... records) {
        records(stream, records);
    }

    public void hrv(K6_HrvStruct... records) {
        records("RCVD_SPORT_HRV_FOR_SHOW", records);
    }

    public void temperature(K6_TempStruct... records) {
        records("RCVD_SPORT_TEMP_FOR_SHOW", records);
    }

    public void spo2(K6_DATA_TYPE_REAL_O2... records) {
        records("RCVD_DATA_TYPE_REAL_O2", records);
    }

    public void battery(K6_DATA_TYPE_BATTERY_INFO battery) {
        connected().onRecords("RCVD_battery_k6", battery);
    }

    public void deviceInfo(K6_DevInfoStruct info) {
        connected().onRecords("RCVD_devInfo_k6", info);
    }

    private void records(String tag, Object[] records) {
        connected().onRecords(tag, new ArrayList<>(Arrays.asList(records)));
    }

    private CEBlueToothBase connected() {
        CEBlueToothBase current = transport;
        if (current == null || state != 1) throw new IllegalStateException("the SR ring is not connected");
        return current;
    }
}
