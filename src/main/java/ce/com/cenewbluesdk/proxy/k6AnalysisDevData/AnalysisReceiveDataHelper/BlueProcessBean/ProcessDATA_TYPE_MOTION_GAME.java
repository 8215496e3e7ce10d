/*
 * Reads the first byte of a motion-game packet as an unsigned type from 0 to 255 and posts it as
 * an Integer through the proxy under this handler's type string.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

public class ProcessDATA_TYPE_MOTION_GAME extends BaseK6AnalysiDevData<Integer> {

	public ProcessDATA_TYPE_MOTION_GAME(CEDevK6Proxy ceDevK6Proxy) {
		super(ceDevK6Proxy);
		addDataType(143);
		setDataTypeStr("RCVD_DATA_TYPE_MOTION_GAME");
	}

	@Override
	public Integer realProcess(byte[] data) {
		int type = data[0] & 0xff;
		return type;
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
