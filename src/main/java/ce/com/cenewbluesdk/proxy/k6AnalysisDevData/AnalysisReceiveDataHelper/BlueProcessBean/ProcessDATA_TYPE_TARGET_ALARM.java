/*
 * Handles device packets of data type 125, tagged as a target-reached reminder: realProcess wraps
 * the raw bytes in a K6_DATA_TYPE_TARGET_ALARM, and sendMsg passes that object to the proxy as a
 * message labelled RCVD_TYPE_TARGET_ALARM.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_TARGET_ALARM;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

/**
 * @tag 达标提醒
 */
public final class ProcessDATA_TYPE_TARGET_ALARM extends BaseK6AnalysiDevData<K6_DATA_TYPE_TARGET_ALARM> {

    public ProcessDATA_TYPE_TARGET_ALARM(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(125);

        // getDataTypeStr reads this label back in sendMsg and uses it as the message name.
        setDataTypeStr("RCVD_TYPE_TARGET_ALARM");
    }

    @Override
    public K6_DATA_TYPE_TARGET_ALARM realProcess(byte[] data) {
        CEDevK6Proxy.lge("达标提醒 信息");
        return new K6_DATA_TYPE_TARGET_ALARM(data);
    }

    @Override
    public boolean processResult(K6_DATA_TYPE_TARGET_ALARM oInfo) {
        return false;
    }

    @Override
    public boolean sendMsg(K6_DATA_TYPE_TARGET_ALARM oInfo) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), oInfo));
        return false;
    }
}
