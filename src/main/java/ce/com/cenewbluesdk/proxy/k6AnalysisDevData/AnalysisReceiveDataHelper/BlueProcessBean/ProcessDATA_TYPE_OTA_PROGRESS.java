/*
 * Hands OTA progress packets to the proxy's dealOtaData, the same entry point the OTA data handler
 * uses, and returns true. processResult and sendMsg both return false without posting anything.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

final public class ProcessDATA_TYPE_OTA_PROGRESS extends BaseK6AnalysiDevData{
    public ProcessDATA_TYPE_OTA_PROGRESS(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(-100);
        setDataTypeStr("RCVD_OTA_PROGRESS_k6");
    }

    @Override
    public Object realProcess(byte[] data) {
        ceDevK6Proxy.dealOtaData(data);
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
