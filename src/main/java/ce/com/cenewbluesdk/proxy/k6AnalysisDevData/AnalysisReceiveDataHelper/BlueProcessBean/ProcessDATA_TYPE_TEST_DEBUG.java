/*
 * Handles packets of data type 203 by writing their payload to a test log in fixed 20-byte
 * records, and sends no message.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;
import ce.com.cenewbluesdk.uitl.fileprint.FileLogPrint;

@Deprecated
public final class ProcessDATA_TYPE_TEST_DEBUG extends BaseK6AnalysiDevData {

    public ProcessDATA_TYPE_TEST_DEBUG(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(203);
    }

    @Override
    public Object realProcess(byte[] data) {
        CEDevK6Proxy.lge("dealDATA_TYPE_TEST_DEBUG");

        byte[] len = new byte[20];
        // Byte 2 holds the record count, and records start at byte 3. A count of 2 gives bytes
        // 3–22 and 23–42, so the packet needs 3 + 20 × count bytes.
        int total = (data[2] & 0xff);
        int index = 3;

        for (int i = 0; i < total; i++) {

            for (int j = 0; j < 20; j++) {
                System.arraycopy(data, index, len, 0, 20);
            }
            index = index + 20;
            // The one buffer is reused, so each record overwrites the previous one after it has
            // been logged.
            FileLogPrint.PrintBlueTestData(len);
        }
        return true;
    }

    @Override
    public boolean processResult(Object oInfo) {
        return false;
    }
    @Override
    public boolean sendMsg(Object oInfo) {
        return false;
    }
}
