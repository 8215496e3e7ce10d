/*
 * Parses a real-time blood-pressure packet. A two-byte total and a one-byte count form a
 * three-byte header, followed by that many fixed-size records back to back. Each record is copied
 * out and built into a K6_DATA_TYPE_REAL_BP. sendMsg posts the list through the proxy only when it
 * holds at least one record.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_REAL_BP;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;
import ce.com.cenewbluesdk.uitl.ByteUtil;

import java.util.ArrayList;

final public class ProcessDATA_TYPE_REAL_BP extends
        BaseK6AnalysiDevData<ArrayList<K6_DATA_TYPE_REAL_BP>> {
    public ProcessDATA_TYPE_REAL_BP(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(18);
        setDataTypeStr("RCVD_DATA_TYPE_REAL_BP");
    }

    @Override
    public ArrayList<K6_DATA_TYPE_REAL_BP> realProcess(byte[] data) {
        // allItem is only logged, and the loop is driven by the count in the third byte alone.
        int allItem = ByteUtil.byte2ToInt(new byte[]{data[0], data[1]});
        int item = data[2] & 0xFF;
        ce.com.cenewbluesdk.proxy.CEDevK6Proxy
                .lge("血压：" + "allItem=" + allItem + "   item= " + item);
        int byteIndex = 3;
        ArrayList<K6_DATA_TYPE_REAL_BP> result = new ArrayList<K6_DATA_TYPE_REAL_BP>();
        // Record i starts at offset 3 plus i times the item size, so with a size of 8 the second
        // record spans bytes 11 to 18. data must hold 3 plus item times size bytes, or arraycopy
        // throws.
        for (int i = 0; i < item; i++) {
            byte[] singleData = new byte[K6_DATA_TYPE_REAL_BP.getItemSize()];
            System.arraycopy(data, byteIndex, singleData, 0,
                    K6_DATA_TYPE_REAL_BP.getItemSize());
            K6_DATA_TYPE_REAL_BP mK6_DATA_TYPE_real_tmplet = new K6_DATA_TYPE_REAL_BP(
                    singleData);
            ce.com.cenewbluesdk.proxy.CEDevK6Proxy.lge("接收到血压数据:"
                    + mK6_DATA_TYPE_real_tmplet.toString());
            result.add(mK6_DATA_TYPE_real_tmplet);
            // Advancing by exactly one item size keeps each record aligned to the next.
            byteIndex += K6_DATA_TYPE_REAL_BP.getItemSize();
        }
        return result;
    }

    @Override
    public boolean sendMsg(ArrayList<K6_DATA_TYPE_REAL_BP> o) {
        // A count byte of 0 leaves the list empty, and an empty list is dropped here instead of
        // posted.
        if (o.size() > 0) {
            ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), o));
        }
        return false;
    }

    @Override
    public boolean processResult(ArrayList<K6_DATA_TYPE_REAL_BP> o) {

        return false;
    }
}
