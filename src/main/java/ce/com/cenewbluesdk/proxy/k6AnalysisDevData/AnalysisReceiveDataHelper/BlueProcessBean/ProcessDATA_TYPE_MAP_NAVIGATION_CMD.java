/*
 * Turns a navigation-command packet from the device into a K6_DATA_TYPE_NAVIGATION whose command
 * type is the first payload byte, and sendMsg posts that object through the proxy under this
 * handler's type string.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_NAVIGATION;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

public class ProcessDATA_TYPE_MAP_NAVIGATION_CMD extends
		BaseK6AnalysiDevData<K6_DATA_TYPE_NAVIGATION> {

	public ProcessDATA_TYPE_MAP_NAVIGATION_CMD(CEDevK6Proxy ceDevK6Proxy) {
		super(ceDevK6Proxy);
		addDataType(149);
		setDataTypeStr("RCVD_DATA_TYPE_MAP_NAVIGATION_CMD");
	}

	@Override
	public K6_DATA_TYPE_NAVIGATION realProcess(byte[] data) {
		K6_DATA_TYPE_NAVIGATION o = new K6_DATA_TYPE_NAVIGATION();
		// Masking with 0xff reads the byte as unsigned, so 0xF0 gives 240 rather than -16; an
		// empty data array throws here.
		o.setCmd_type(data[0] & 0xff);
		return o;
	}

	@Override
	public boolean sendMsg(K6_DATA_TYPE_NAVIGATION o) {
		ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), o));
		return false;
	}

	@Override
	public boolean processResult(K6_DATA_TYPE_NAVIGATION o) {

		return false;
	}
}
