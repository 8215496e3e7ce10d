/*
 * Parses the function-control payload into a K6_DATA_TYPE_FUNCTION_CONTROL. While parsing, it
 * stores the weather type and the EDR back-connect flag through CEBlueSharedPreference. sendMsg
 * then passes the parsed object to the proxy under the constructor's tag.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.BleContentProvider.CEBlueSharedPreference;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_FUNCTION_CONTROL;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

/**
 * 功能控制字段
 */
public final class ProcessDATA_TYPE_FUNCTION_CONTROL extends
        BaseK6AnalysiDevData<K6_DATA_TYPE_FUNCTION_CONTROL> {
    public ProcessDATA_TYPE_FUNCTION_CONTROL(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(22);
        setDataTypeStr("RCVD_DATA_TYPE_FUNCTION_CONTROL");
    }

    @Override
    public boolean processResult(K6_DATA_TYPE_FUNCTION_CONTROL data) {
        return false;
    }

    @Override
    public K6_DATA_TYPE_FUNCTION_CONTROL realProcess(byte[] data) {
        K6_DATA_TYPE_FUNCTION_CONTROL control = new K6_DATA_TYPE_FUNCTION_CONTROL(data);
        // Values are stored as strings by concatenating them with an empty string, so a boolean
        // true becomes "true". They are written during parsing, before any message is sent.
        CEBlueSharedPreference.setNewWeatherType(control.getWeatherType() + "");
        CEBlueSharedPreference.setEdrBackConnect(control.isSupportEdrBackConnect() + "");
        return control;
    }

    @Override
    public boolean sendMsg(K6_DATA_TYPE_FUNCTION_CONTROL data) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), data));
        return false;
    }
}
