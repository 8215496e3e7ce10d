/*
 * Routes OTA status packets to the proxy's dealOtaInfo and returns true, while processResult and
 * sendMsg both return false without posting anything.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

final public class ProcessDATA_TYPE_OTA_STATUS extends BaseK6AnalysiDevData{
    public ProcessDATA_TYPE_OTA_STATUS(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(201);
        // Shares this type string with the OTA data handler.
        setDataTypeStr("RCVD_OTA_INFO_k6");
    }

    @Override
    public Object realProcess(byte[] data) {
        ceDevK6Proxy.dealOtaInfo(data);
        return true;
    }

    @Override
    public boolean processResult(Object o) {

        return false;
    }

    @Override
    public boolean sendMsg(Object o) {
        return false;
    }
}
