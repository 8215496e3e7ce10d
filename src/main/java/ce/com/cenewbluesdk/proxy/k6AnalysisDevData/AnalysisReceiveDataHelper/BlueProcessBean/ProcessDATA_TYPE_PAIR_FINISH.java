/*
 * On a pair-finish packet, asks the K6 proxy obtained from BleFactory to send its device sync
 * data, then returns the constant 1, which sendMsg posts through this handler's own proxy.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.BleFactory;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

public class ProcessDATA_TYPE_PAIR_FINISH extends
        BaseK6AnalysiDevData<Integer> {

    public ProcessDATA_TYPE_PAIR_FINISH(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(120);
        setDataTypeStr("RCVD_dealPairFinish_k6");
    }

    @Override
    public Integer realProcess(byte[] data) {
        // The payload is not read. The sync request goes through the BleFactory singleton, not the
        // ceDevK6Proxy field, and it runs during parsing, before any message is posted.
        BleFactory.getInstance().getK6Proxy().sendSynDevData();
        return 0x01;
    }

    @Override
    public boolean sendMsg(Integer o) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), o));
        return false;
    }

    @Override
    public boolean processResult(Integer o) {

        return false;
    }
}
