/*
 * Builds a K6_DATA_TYPE_HAND_RISE_SWITCH from the raw payload and logs that it arrived. sendMsg
 * forwards the object to the proxy as a message under the tag set in the constructor.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_HAND_RISE_SWITCH;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

/**
 * 抬腕亮屏显示开关
 */
public final class ProcessDATA_TYPE_HAND_RISE_SWITCH extends
        BaseK6AnalysiDevData<K6_DATA_TYPE_HAND_RISE_SWITCH> {
    public ProcessDATA_TYPE_HAND_RISE_SWITCH(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(127);
        setDataTypeStr("RCVD_K6_DATA_TYPE_HAND_RISE_SWITCH");
    }

    @Override
    public boolean processResult(K6_DATA_TYPE_HAND_RISE_SWITCH data) {
        // Does nothing and returns false: nothing from this payload is persisted, it is only
        // logged and forwarded.
        return false;
    }

    @Override
    public K6_DATA_TYPE_HAND_RISE_SWITCH realProcess(final byte[] data) {
        K6_DATA_TYPE_HAND_RISE_SWITCH result = new K6_DATA_TYPE_HAND_RISE_SWITCH(data);
        CEDevK6Proxy.lge("接收到了抬腕亮屏");


        return result;
    }

    @Override
    public boolean sendMsg(K6_DATA_TYPE_HAND_RISE_SWITCH data) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(
                getDataTypeStr(), data));
        return false;
    }
}
