/*
 * Stand-in for the vendor ring SDK's parser base. A parser adds the data types it handles and the
 * tag it publishes under; process runs realProcess on the payload, then processResult, and sendMsg
 * unless processResult answered true (handled).
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseK6AnalysiDevData<T> {
    protected final CEDevK6Proxy ceDevK6Proxy;
    private final List<Integer> dataTypes = new ArrayList<>();
    private String dataTypeStr;

    public BaseK6AnalysiDevData(CEDevK6Proxy ceDevK6Proxy) {
        this.ceDevK6Proxy = ceDevK6Proxy;
    }

    protected void addDataType(int dataType) {
        dataTypes.add(dataType);
    }

    public List<Integer> getDataTypes() {
        return dataTypes;
    }

    protected void setDataTypeStr(String dataTypeStr) {
        this.dataTypeStr = dataTypeStr;
    }

    public String getDataTypeStr() {
        return dataTypeStr;
    }

    public abstract T realProcess(byte[] data);

    public abstract boolean processResult(T result);

    public abstract boolean sendMsg(T result);

    public void process(byte[] data) {
        T result = realProcess(data);
        if (!processResult(result)) sendMsg(result);
    }
}
