/*
 * Stand-in for the vendor ring SDK's K6 proxy. It owns the transport (CEBlueToothBase, which talks
 * to SrRingLink), the connection watcher (registered for the phone's Bluetooth state) and the
 * packet queue, registers every in-tree ProcessDATA_TYPE_* parser with the received-data manager,
 * and publishes results: createMessage wraps a value with its tag, sendMeg hands it to the
 * listeners registered for that tag (on the calling thread).
 */
package ce.com.cenewbluesdk.proxy;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;

import ce.com.cenewbluesdk.BleContentProvider.CEBlueSharedPreference;
import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;
import ce.com.cenewbluesdk.bluetooth.DateFormats;
import ce.com.cenewbluesdk.entity.CEDevData;
import ce.com.cenewbluesdk.proxy.k6AnalysisDevData.K6AnalysiDevRcvDataManager;
import ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean.*;

public class CEDevK6Proxy extends CEBluetoothProxyBase {
    private static final String TAG = "CEDevK6Proxy";
    private static final String KEY_TAG = "tag";

    private final Context context;
    private final K6AnalysiDevRcvDataManager rcvDataManager;
    private final K6SendHelper sendHelper = new K6SendHelper(this);

    public CEDevK6Proxy(Context context, K6AnalysiDevRcvDataManager rcvDataManager) {
        CEBlueSharedPreference.init(context);
        this.context = context;
        this.rcvDataManager = rcvDataManager;
        blueTooth = new CEBlueToothBase(this);
        connectUtil = new CEConnectUtilForAndroid5(this);
        devQueue = new CEDevQueue(this);
        blueTooth.setBlueStateChangeListen(connectUtil);
        blueTooth.setBlueReceiptDataListen(devQueue);
        DateFormats.registerConnectReceiver(context, connectUtil, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BaseK6AnalysiDevData<?>[] parsers = {
                new ProcessDATA_TYPE_DRINK_ALARM(this), new ProcessDATA_TYPE_FIND_PHONE(this),
                new ProcessDATA_TYPE_FUNCTION_CONTROL(this), new ProcessDATA_TYPE_GESTURE_CONTROL(this),
                new ProcessDATA_TYPE_HAND_RISE_SWITCH(this), new ProcessDATA_TYPE_HARDWARE_INFO(this),
                new ProcessDATA_TYPE_MAP_NAVIGATION_CMD(this), new ProcessDATA_TYPE_MAP_NAVIGATION_QUIT(this),
                new ProcessDATA_TYPE_MIX_SPORT(this), new ProcessDATA_TYPE_MOTION_DATA(this),
                new ProcessDATA_TYPE_MOTION_GAME(this), new ProcessDATA_TYPE_OTA_DATA(this),
                new ProcessDATA_TYPE_OTA_PROGRESS(this), new ProcessDATA_TYPE_OTA_STATUS(this),
                new ProcessDATA_TYPE_PAIR_FINISH(this), new ProcessDATA_TYPE_PHOTOGRAPH_ONOFF(this),
                new ProcessDATA_TYPE_QR_CODE_INFO(this), new ProcessDATA_TYPE_REAL_BP(this),
                new ProcessDATA_TYPE_REAL_ECG(this), new ProcessDATA_TYPE_TARGET_ALARM(this),
                new ProcessDATA_TYPE_TEST_DEBUG(this)};
        for (BaseK6AnalysiDevData<?> parser : parsers) rcvDataManager.register(parser);
    }

    public static void lge(String message) {
        Log.d(TAG, message);
    }

    public Message createMessage(String tag, Object value) {
        Message message = Message.obtain();
        message.obj = value;
        message.getData().putString(KEY_TAG, tag);
        return message;
    }

    public void sendMeg(Message message) {
        rcvDataManager.dispatch(message.getData().getString(KEY_TAG), message.obj);
    }

    /** OTA acknowledgement from the ring: byte 0 is the progress in percent. */
    public void dealOtaData(byte[] data) {
        sendMeg(createMessage("RCVD_OTA_PROGRESS_k6", data[0] & 0xFF));
    }

    /** OTA status from the ring: byte 0 is the status code. */
    public void dealOtaInfo(byte[] data) {
        sendMeg(createMessage("RCVD_OTA_INFO_k6", data[0] & 0xFF));
    }

    /** Asks the ring for its stored history (sleep, steps, heart rate, HRV, temperature, SpO2). */
    public void sendSynDevData() {
        sendHelper.synDevData();
    }

    public K6SendHelper getSendHelper() {
        return sendHelper;
    }

    public void connectDev(String address) {
        CEBlueSharedPreference.setBlueAddress(address);
        blueTooth.connect(address);
    }

    public void disConnect() {
        blueTooth.disConnect();
    }

    public void destroy() {
        context.unregisterReceiver(connectUtil);
        devQueue.clear();
        blueTooth.close();
    }

    void send(CEDevData packet) {
        devQueue.push(packet.toFrame());
    }

    void onConnectStateChange(int state) {
        if (state == 0) devQueue.clear();
        sendMeg(createMessage("RCVD_BLUE_CONNECT_STATE_CHANGE", state));
    }

    void onPacket(CEDevData packet) {
        rcvDataManager.analysis(packet.getDataType(), packet.getData());
    }
}
