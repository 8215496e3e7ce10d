/*
 * Parses a mix-sport packet into a list of K6_Mix_sport_Struct records. The third byte gives the
 * record count. The bytes after the three-byte header are split evenly among that many records and
 * read one after another through a ScanStopTask buffer. sendMsg then posts the list through the
 * proxy.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.K6_Mix_sport_Struct;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;
import ce.com.cenewbluesdk.uitl.ScanStopTask;

import java.util.ArrayList;

final public class ProcessDATA_TYPE_MIX_SPORT extends
BaseK6AnalysiDevData<ArrayList<K6_Mix_sport_Struct>> {
    public ProcessDATA_TYPE_MIX_SPORT(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(10);
        setDataTypeStr("RCVD_MIX_SPORT_DATA_k6");
    }

    @Override
    public ArrayList<K6_Mix_sport_Struct> realProcess(byte[] data) {
        // Bytes 0 and 1 are skipped, and data needs at least three bytes or this line throws
        // before the try block is reached.
        int item = data[2] & 0xFF;
        byte[] newData = new byte[data.length - 3];
        System.arraycopy(data, 3, newData, 0, data.length - 3);
        ScanStopTask buffer = new ScanStopTask(newData);
        ArrayList<K6_Mix_sport_Struct> result = new ArrayList<K6_Mix_sport_Struct>();
        try {
            for (short i = 0; i < item; i++) {
                // Each record's length is the body length divided by the count, so 30 body bytes
                // with an item of 3 give 10 bytes each. A count of 0 skips the loop, so no
                // division happens. Bytes left over from an uneven split are not read.
                K6_Mix_sport_Struct mix_sport_struct = K6_Mix_sport_Struct.parse(buffer.readBytes(newData.length/(int)item));
                result.add(mix_sport_struct);
            }
        } catch (Exception e) {
            return result;
        }
        return result;

    }

    @Override
    public boolean sendMsg(ArrayList<K6_Mix_sport_Struct> o) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), o));
        return false;
    }

    @Override
    public boolean processResult(ArrayList<K6_Mix_sport_Struct> o) {
        return false;
    }
}
