/*
 * Stand-in for the vendor ring SDK's received-data manager: the listeners registered per RCVD_*
 * tag, and the parsers registered per data type (each ProcessDATA_TYPE_* under the types it added
 * with addDataType, matched as the byte it is on the wire, so -100 is 156). A packet's payload goes
 * to its type's parser; a parser that fails on a bad payload is logged and the packet dropped.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData;

import android.util.Log;

import ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean.BaseK6AnalysiDevData;
import ce.com.cenewbluesdk.proxy.interfaces.IK6AnalysiDevRcvDataManager;
import ce.com.cenewbluesdk.proxy.interfaces.K6BleDataResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class K6AnalysiDevRcvDataManager implements IK6AnalysiDevRcvDataManager {
    private static final String TAG = "K6AnalysiDevRcvData";
    private final Map<String, List<K6BleDataResult>> listeners = new ConcurrentHashMap<>();
    private final Map<Integer, BaseK6AnalysiDevData<?>> parsers = new ConcurrentHashMap<>();

    @Override
    public void addBleDataResultListener(String tag, K6BleDataResult listener) {
        listeners.computeIfAbsent(tag, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void register(BaseK6AnalysiDevData<?> parser) {
        for (int dataType : parser.getDataTypes()) parsers.put(dataType & 0xFF, parser);
    }

    public void dispatch(String tag, Object value) {
        List<K6BleDataResult> tagged = tag == null ? null : listeners.get(tag);
        if (tagged == null) return;
        for (K6BleDataResult listener : tagged) {
            if (listener.bleDataResult(value)) return;
        }
    }

    public void analysis(int dataType, byte[] payload) {
        BaseK6AnalysiDevData<?> parser = parsers.get(dataType & 0xFF);
        if (parser == null) {
            Log.w(TAG, "no parser for data type " + dataType);
            return;
        }
        try {
            parser.process(payload);
        } catch (RuntimeException e) {
            Log.w(TAG, "data type " + dataType + " not parsed", e);
        }
    }
}
