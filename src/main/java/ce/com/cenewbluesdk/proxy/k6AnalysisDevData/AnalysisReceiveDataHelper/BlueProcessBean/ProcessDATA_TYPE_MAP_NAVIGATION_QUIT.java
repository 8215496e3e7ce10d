/*
 * Handles the navigation-quit packet without reading its payload: realProcess returns a new empty
 * Object, and sendMsg posts a message carrying the constant 0 instead of that object.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

final public class ProcessDATA_TYPE_MAP_NAVIGATION_QUIT extends BaseK6AnalysiDevData {
    public ProcessDATA_TYPE_MAP_NAVIGATION_QUIT(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(38);
        setDataTypeStr("RCVD_DATA_TYPE_MAP_NAVIGATION_QUIT");
    }

    @Override
    public Object realProcess(byte[] data) {
        return new Object();
    }

    @Override
    public boolean processResult(Object o) {

        return false;
    }

    @Override
    public boolean sendMsg(Object o) {
        // The posted value is always 0 whatever was parsed, so a receiver learns only that the
        // quit event arrived.
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), 0));
        return false;
    }
}
