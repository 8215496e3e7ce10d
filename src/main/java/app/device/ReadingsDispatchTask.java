/*
 * Delivers a batch of live reading maps to the plugin on the main thread while the measurement
 * that produced them is still current. It may also complete an SpO2 measurement.
 */
package app.device;

import java.util.ArrayList;
import java.util.Map;

public final class ReadingsDispatchTask implements Runnable {
	public final RingPlugin owner;
	public final long since;
	public final ArrayList values;
	public final boolean finishing;
	public final int metricType;
	public final long receivedAt;

	public ReadingsDispatchTask(RingPlugin owner, long since, ArrayList values, boolean finishing, int metricType, long receivedAt) {
		this.owner = owner;
		this.since = since;
		this.values = values;
		this.finishing = finishing;
		this.metricType = metricType;
		this.receivedAt = receivedAt;
	}

	@Override
	public final void run() {
		RingPlugin ringPlugin = this.owner;
		long since = this.since;
		ArrayList values = this.values;
		boolean finishing = this.finishing;
		int metricType = this.metricType;
		long receivedAt = this.receivedAt;
		// A stale batch is dropped whole, including the completion check.
		if (ringPlugin.measureClock.isCurrent(since)) {
			for (Object entry : values) {
				Object value = ((Map) entry).get("value");
				// An entry without a "value" throws NullPointerException, which stops the loop
				// before the completion check.
				value.getClass();
				Number number = (Number) value;
				// Every reading in the batch shares one receivedAt time.
				ringPlugin.onLiveReading(metricType, number, receivedAt);
			}
			// A final SpO2 batch of the current generation ends the measurement
			if (finishing && metricType == ringPlugin.generation && d7.h_2.a(ringPlugin.metric, "spo2")) {
				ringPlugin.completeMeasurement();
			}
		}
	}
}
