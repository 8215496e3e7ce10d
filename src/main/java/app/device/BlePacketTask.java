/*
 * Runs on the main thread for one received ring packet. It forwards the raw bytes as base64
 * through sendRawPacket, and only when that returns true does it parse them. Step records are
 * deduplicated against the plugin's pending source id, records go out through sendRecords, and a
 * battery level or a hex-decoded field goes out through sendDeviceInfo. Any exception in the
 * parsing stage becomes one SDK_PARSE_FAILED error.
 */
package app.device;

import android.util.Base64;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import f7.NumberUtil;
import m4.CycleReminders;

public final class BlePacketTask implements Runnable {
	public final RingPlugin owner;
	public final int slot;
	public final byte[] payload;
	public final String value;
	public final String address;
	public final TimeZone timeZone;
	public final long timestamp;
	public final boolean nordicReport;

	public BlePacketTask(RingPlugin owner, int slot, byte[] payload, String value, String address, TimeZone timeZone, long timestamp, boolean nordicReport) {
		this.owner = owner;
		this.slot = slot;
		this.payload = payload;
		this.value = value;
		this.address = address;
		this.timeZone = timeZone;
		this.timestamp = timestamp;
		this.nordicReport = nordicReport;
	}

	@Override
	public final void run() {
		String address = this.address;
		TimeZone timeZone = this.timeZone;
		long timestamp = this.timestamp;
		boolean nordicReport = this.nordicReport;
		Set set = RingPlugin.supportedMethods;
		s6.c_2[] pairArray = new s6.c_2[2];
		byte[] payload = this.payload;
		// Flag 2 is Base64.NO_WRAP, so the encoded text has no line breaks.
		String encoded = Base64.encodeToString(payload, 2);
		pairArray[0] = new s6.c_2("base64", encoded);
		pairArray[1] = new s6.c_2("received_at", this.value);
		Serializable packet = (Serializable) t6.r_2.Y(pairArray);
		RingPlugin ringPlugin = this.owner;
		int slot = this.slot;
		if (ringPlugin.sendRawPacket("ble_packet", packet, slot)) {
			try {
				List records = CycleReminders.parseBlePacket(payload, address, timeZone, timestamp, System.currentTimeMillis());
				List toSend = records;
				int count = records.size();
				Map metadata = null;
				// Only a result of exactly one record is checked; zero or several records are sent
				// unchanged.
				Map record = count == 1 ? (Map) records.get(0) : null;
				// A single SDK step record repeating the last source id is not sent again
				if (record != null && d7.h_2.a(record.get("metric"), "steps")) {
					Object metadataObject = record.get("metadata");
					if (metadataObject instanceof Map) {
						metadata = (Map) metadataObject;
					}
					if (metadata != null ? d7.h_2.a(metadata.get("sdk_data_type"), Integer.valueOf(24)) : false) {
						if (d7.h_2.a(record.get("source_id"), ringPlugin.pending)) {
							toSend = t6.o_2.a;
						} else {
							// A new source id is sent and remembered, so records are dropped only
							// while the same id repeats.
							ringPlugin.pending = record.get("source_id");
						}
					}
				}
				ringPlugin.sendRecords(slot, toSend, nordicReport);
				Map deviceInfo = Collections.EMPTY_MAP;
				if (payload != null) {
					// Packets shorter than 16 bytes give no device info, whatever their first byte
					// is.
					if (payload.length >= 16) {
						int packetType = payload[0] & 0xFF;
						if (packetType == 19) {
							int battery = payload[1] & 0xFF;
							// Byte 1 is read unsigned (0 to 255). For example, 0x64 gives battery
							// 100, while 0x65 (101) gives no entry.
							deviceInfo = battery >= 0 && battery <= 100 ? Collections.singletonMap("battery", battery) : Collections.EMPTY_MAP;
						} else if (packetType == 39) {
							StringBuilder stringBuilder = new StringBuilder();
							int index = 1;
							do {
								if (index > 4) {
									deviceInfo = NumberUtil.decodeHex(stringBuilder.toString());
									break;
								}
								// Bytes 1 to 4 are appended as two-digit lowercase hex. For
								// example, 0x01,0x0A,0xFF,0x10 gives "010aff10".
								stringBuilder.append(String.format("%02x", payload[index] & 0xFF));
								++index;
							} while (true);
						}
					}
				}
				if (!deviceInfo.isEmpty()) {
					ringPlugin.sendDeviceInfo(slot, deviceInfo, timestamp);
				}
			}
			catch (Exception exception) {
				// sendRawPacket has already run by this point, so only the parsing stage is
				// reported as failed.
				ringPlugin.emitError("SDK_PARSE_FAILED", "指环数据未能解析，原始数据已保存。");
			}
		}
	}
}
