/*
 * Parses a hardware-info payload into a K6_DATA_TYPE_HARDWARE_INFO, and processResult saves its
 * screen width, height and RGB value through CEBlueSharedPreference as strings. realProcess only
 * constructs the object, so the saved values depend on processResult being called with it. sendMsg
 * separately forwards the object to the proxy under the constructor's tag. Unlike the sibling
 * handlers, this class is not final.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import android.util.Log;

import ce.com.cenewbluesdk.BleContentProvider.CEBlueSharedPreference;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_HARDWARE_INFO;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

/**
 *主机返回处理设备硬件信息、获取设备硬件信息
 */
public class ProcessDATA_TYPE_HARDWARE_INFO extends
        BaseK6AnalysiDevData<K6_DATA_TYPE_HARDWARE_INFO> {

    /**
     * 这个方法 暴露外部类 调用
     */
    public ProcessDATA_TYPE_HARDWARE_INFO(
            CEDevK6Proxy ceDevK6Proxy) {
        super(ceDevK6Proxy);
        //添加需要处理的数据ID
        addDataType(23);
        setDataTypeStr("RCVD_DATA_TYPE_HARDWARE_INFO");
    }

    /**
     * 后台处理数据逻辑
     *
     * @param data 处理的数据
     */
    @Override
    public boolean processResult(K6_DATA_TYPE_HARDWARE_INFO data) {


        Log.e("HardwareInfo","设置硬件信息");
        // Each value becomes a decimal string through concatenation. A null data throws a
        // NullPointerException at this first getter call.
        CEBlueSharedPreference.setScreenWidth(data.getWidth() + "");
        CEBlueSharedPreference.setScreenHigh(data.getHeight() + "");
        CEBlueSharedPreference.setScreenRGB(data.getRGB() + "");

        return false;
    }

    @Override
    public K6_DATA_TYPE_HARDWARE_INFO realProcess(byte[] data) {
        K6_DATA_TYPE_HARDWARE_INFO hardwareInfo = new K6_DATA_TYPE_HARDWARE_INFO(data);

        return hardwareInfo;
    }

    /**
     * 需要主动发送的数据
     */
    @Override
    public boolean sendMsg(K6_DATA_TYPE_HARDWARE_INFO data) {
        //开始发送数据
        ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), data));
        return false;
    }

}
