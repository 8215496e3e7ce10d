/*
 * Wraps a gesture payload in a K6_DATA_TYPE_GESTURE_CONFIG without further checks. Through
 * sendMsg, it hands that object to the proxy as a message tagged with the string set in the
 * constructor.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_GESTURE_CONFIG;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

/**
 * 处理手势控制返回
 */
public final class ProcessDATA_TYPE_GESTURE_CONTROL extends
        BaseK6AnalysiDevData<K6_DATA_TYPE_GESTURE_CONFIG> {
    /**
     * 这个方法 暴露外部类 调用
     */
    public ProcessDATA_TYPE_GESTURE_CONTROL(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(44);
        // Messages carry this string, which reads GESTURE_DATA rather than the class's own
        // GESTURE_CONTROL.
        setDataTypeStr("RCVD_DATA_TYPE_GESTURE_DATA");
    }

    @Override
    public boolean processResult(K6_DATA_TYPE_GESTURE_CONFIG data) {
        return false;
    }

    @Override
    public K6_DATA_TYPE_GESTURE_CONFIG realProcess(byte[] data) {
        return new K6_DATA_TYPE_GESTURE_CONFIG(data);
    }

    @Override
    public boolean sendMsg(K6_DATA_TYPE_GESTURE_CONFIG data) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(
                getDataTypeStr(), data));
        return false;
    }
}
