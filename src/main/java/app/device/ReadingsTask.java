/*
 * Delivers live readings to the plugin on the main thread when measureClock still counts their
 * start time as current; stale batches are dropped.
 */
package app.device;

import java.util.ArrayList;
import java.util.Map;

public final class ReadingsTask implements Runnable {
	public final int kind;
	public final RingPlugin owner;
	public final long since;
	public final ArrayList readings;
	public final int metricType;

	public ReadingsTask(RingPlugin owner, long since, ArrayList readings, int metricType, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.since = since;
		this.readings = readings;
		this.metricType = metricType;
	}

	@Override
	public final void run() {
		switch (kind) {
			// Kind 0 carries bare Numbers; any other kind carries maps whose "value" entry holds
			// the number.
			case 0: {
				RingPlugin owner = this.owner;
				if (owner.measureClock.isCurrent(since)) {
					for (Object object : readings) {
						Number value = (Number) object;
						// Each reading is stamped with the wall-clock time at which it is
						// delivered.
						long now = System.currentTimeMillis();
						owner.onLiveReading(metricType, value, now);
					}
				}
				return;
			}
			default: {
				RingPlugin owner = this.owner;
				if (owner.measureClock.isCurrent(since)) {
					for (Object object : readings) {
						Map map = (Map) object;
						Object value = map.get("value");
						// A map without "value" throws NullPointerException and skips the
						// remaining readings.
						value.getClass();
						Number number = (Number) value;
						long now = System.currentTimeMillis();
						owner.onLiveReading(metricType, number, now);
					}
				}
				return;
			}
		}
	}
}
