/*
 * Reports one manual measurement on the main thread. It sends the metric, value, formatted
 * observation time and sample count as a "manual_measurement" raw packet, then sends the records
 * built from the values map.
 */
package app.device;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import m4.CycleReminders;

public final class ManualMeasurementTask implements Runnable {
	public final RingPlugin owner;
	public final int slot;
	public final String metric;
	public final Number value;
	public final long observedAt;
	public final int sampleCount;
	public final Map values;

	public ManualMeasurementTask(RingPlugin owner, int slot, String metric, Number value, long observedAt, int sampleCount, Map values) {
		this.owner = owner;
		this.slot = slot;
		this.metric = metric;
		this.value = value;
		this.observedAt = observedAt;
		this.sampleCount = sampleCount;
		this.values = values;
	}

	@Override
	public final void run() {
		Set set = RingPlugin.supportedMethods;
		s6.c_2[] pairArray = new s6.c_2[4];
		pairArray[0] = new s6.c_2("metric", this.metric);
		pairArray[1] = new s6.c_2("value", this.value);
		pairArray[2] = new s6.c_2("observed_at", CycleReminders.formatTimestamp(this.observedAt));
		pairArray[3] = new s6.c_2("sample_count", Integer.valueOf(this.sampleCount));
		Serializable packet = (Serializable) t6.r_2.Y(pairArray);
		RingPlugin ringPlugin = this.owner;
		int slot = this.slot;
		// The result is ignored, so records are sent even when sendRawPacket returns false, unlike
		// the BLE packet path. The last argument to sendRecords is false here.
		ringPlugin.sendRawPacket("manual_measurement", packet, slot);
		ringPlugin.sendRecords(slot, CycleReminders.recordsOf(this.values), false);
	}
}
