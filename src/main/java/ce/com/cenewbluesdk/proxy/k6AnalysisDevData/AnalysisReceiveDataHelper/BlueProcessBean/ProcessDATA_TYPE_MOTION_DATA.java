/*
 * Decodes a motion-data packet by reading its first six bytes as three two-byte values through
 * ByteUtil.byte2ToInt2: throw speed, X move distance and Y move distance. It keeps the raw array
 * on the result, and sendMsg posts the object through the proxy.
 */
package ce.com.cenewbluesdk.proxy.k6AnalysisDevData.AnalysisReceiveDataHelper.BlueProcessBean;

import ce.com.cenewbluesdk.entity.k6.k6_DATA_TYPE_MOTION_DATA;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;
import ce.com.cenewbluesdk.uitl.ByteUtil;

public class ProcessDATA_TYPE_MOTION_DATA extends BaseK6AnalysiDevData<k6_DATA_TYPE_MOTION_DATA> {

	public ProcessDATA_TYPE_MOTION_DATA(CEDevK6Proxy ceDevK6Proxy) {
		super(ceDevK6Proxy);
		addDataType(144);
		setDataTypeStr("RCVD_DATA_TYPE_MOTION_DATA");
	}

	@Override
	public k6_DATA_TYPE_MOTION_DATA realProcess(byte[] data) {
		k6_DATA_TYPE_MOTION_DATA s = new k6_DATA_TYPE_MOTION_DATA();
		// The fields take consecutive byte pairs at offsets 0, 2 and 4, so data needs at least six
		// bytes. Byte order and sign handling come from ByteUtil.byte2ToInt2.
		s.setSpeed_Throw(ByteUtil.byte2ToInt2(new byte[]{data[0], data[1]}));
		s.setX_Move_Distance(ByteUtil.byte2ToInt2(new byte[]{data[2], data[3]}));
		s.setY_Move_Distance(ByteUtil.byte2ToInt2(new byte[]{data[4], data[5]}));
		// Keeps the full incoming array on the result, including any bytes past offset 5.
		s.setBytes(data);
		return s;
	}

	@Override
	public boolean sendMsg(k6_DATA_TYPE_MOTION_DATA o) {
		ceDevK6Proxy.sendMeg(ceDevK6Proxy.createMessage(getDataTypeStr(), o));
		return false;
	}

	@Override
	public boolean processResult(k6_DATA_TYPE_MOTION_DATA o) {

		return false;
	}
}
