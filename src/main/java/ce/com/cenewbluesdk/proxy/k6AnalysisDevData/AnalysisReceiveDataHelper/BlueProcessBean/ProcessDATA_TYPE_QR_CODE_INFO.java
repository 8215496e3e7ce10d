/*
 * Registers a handler for the QR-code-info packet type that reads no data: realProcess returns
 * null, and sendMsg and processResult both return false without posting.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_QR_CODE_INFO;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

public class ProcessDATA_TYPE_QR_CODE_INFO extends BaseK6AnalysiDevData<K6_DATA_TYPE_QR_CODE_INFO> {

	public ProcessDATA_TYPE_QR_CODE_INFO(CEDevK6Proxy ceDevK6Proxy) {
		super(ceDevK6Proxy);
		addDataType(26);
		setDataTypeStr("RCVD_DATA_TYPE_QR_CODE_INFO");
	}

	@Override
	public K6_DATA_TYPE_QR_CODE_INFO realProcess(byte[] data) {
		return null;
	}

	@Override
	public boolean sendMsg(K6_DATA_TYPE_QR_CODE_INFO o) {
		return false;
	}

	@Override
	public boolean processResult(K6_DATA_TYPE_QR_CODE_INFO o) {


		return false;
	}
}
