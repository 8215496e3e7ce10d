/*
 * Reads the first payload byte of a find-phone command and logs it. sendMsg delivers that value to
 * the proxy as a message under the tag set in the constructor.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

/**
 * 寻找手机
 */
public final class ProcessDATA_TYPE_FIND_PHONE extends BaseK6AnalysiDevData<Integer> {
    /**
     * 这个方法 暴露外部类 调用
     */
    public ProcessDATA_TYPE_FIND_PHONE(CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        addDataType(11);
        setDataTypeStr("RCVD_FIND_PHONE_k6");
    }

    @Override
    public boolean processResult(Integer data) {
        return false;
    }

    @Override
    public Integer realProcess(byte[] data) {
        CEDevK6Proxy.lge("接收到了找手机的命令：" + data[0]);
        // Masks the signed byte to the range 0..255, so byte 0xFF gives 255, even though the log
        // line above prints -1.
        return 0x00FF & data[0];
    }

    @Override
    public boolean sendMsg(Integer data) {
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(
                getDataTypeStr(), data));
        return false;
    }
}
