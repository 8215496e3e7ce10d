/*
 * Handles a take-photo packet by logging a fixed tag and returning the first payload byte as an
 * unsigned value from 0 to 255, which sendMsg posts as an Integer through the proxy.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

final public class ProcessDATA_TYPE_PHOTOGRAPH_ONOFF extends
        BaseK6AnalysiDevData<Integer> {

    public ProcessDATA_TYPE_PHOTOGRAPH_ONOFF(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(116);
        setDataTypeStr("RCVD_TAKE_PHOTOS_k6");
    }

    @Override
    public Integer realProcess(byte[] data) {
        ce.com.cenewbluesdk.proxy.CEDevK6Proxy
                .lge("拍照  DATA_TYPE_PHOTOGRAPH");
        // An empty data array throws here, after the log line has already been written.
        return data[0] & 0xff;
    }

    @Override
    public boolean sendMsg(Integer o) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), o));
        return false;
    }

    @Override
    public boolean processResult(Integer o) {

        return false;
    }
}
