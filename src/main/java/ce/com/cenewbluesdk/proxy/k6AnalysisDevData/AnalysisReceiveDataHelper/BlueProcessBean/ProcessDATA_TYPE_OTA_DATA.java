/*
 * Passes OTA data packets straight to the proxy's dealOtaData and returns true as the parsed
 * result. processResult forwards a message only when it is handed an Integer, and sendMsg posts
 * nothing.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

final public class ProcessDATA_TYPE_OTA_DATA extends BaseK6AnalysiDevData{
    public ProcessDATA_TYPE_OTA_DATA(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(202);
        // This type string is the same one the OTA status handler sets.
        setDataTypeStr("RCVD_OTA_INFO_k6");
    }

    @Override
    public Object realProcess(byte[] data) {
        ceDevK6Proxy.dealOtaData(data);
        return true;
    }

    @Override
    public boolean processResult(Object o) {
        // A non-Integer argument, including the Boolean that realProcess here returns, falls
        // through without posting.
        if (o instanceof Integer){
            Integer result = (Integer) o;
            ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), result));
        }

        return false;
    }

    @Override
    public boolean sendMsg(Object o) {
        return false;
    }
}
