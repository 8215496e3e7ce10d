/*
 * Turns a raw drink-alarm payload into a K6_DATA_TYPE_DRINK_ALARM and logs that it arrived.
 * sendMsg then hands that object to the proxy, wrapped in a message tagged with the string set in
 * the constructor.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_DRINK_ALARM;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

/**
 * 解析喝水提醒
 */
public final class ProcessDATA_TYPE_DRINK_ALARM extends
        BaseK6AnalysiDevData<K6_DATA_TYPE_DRINK_ALARM> {
    public ProcessDATA_TYPE_DRINK_ALARM(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(126);
        setDataTypeStr("RCVD_K6_DATA_TYPE_DRINK_ALARM");
    }

    @Override
    public boolean processResult(K6_DATA_TYPE_DRINK_ALARM data) {
        // Has no side effects here: parsing and logging happen in realProcess, and delivery
        // happens in sendMsg.
        return false;
    }

    @Override
    public K6_DATA_TYPE_DRINK_ALARM realProcess(final byte[] data) {
        K6_DATA_TYPE_DRINK_ALARM result = new K6_DATA_TYPE_DRINK_ALARM(data);
        CEDevK6Proxy.lge("接收到了喝水提醒设置");



        return result;
    }

    @Override
    public boolean sendMsg(K6_DATA_TYPE_DRINK_ALARM data) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(
                getDataTypeStr(), data));
        return false;
    }
}
