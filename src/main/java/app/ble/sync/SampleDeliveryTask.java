/*
 * Runnable that emits the "value" entry of each Map sample in a batch through onLiveReading, stamped
 * with the stored receivedAt time, as long as measurementClock still treats the batch token as
 * current. After an spo2-flagged batch it may also end the active measurement.
 */
package app.ble.sync;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class SampleDeliveryTask implements Runnable {
    public final RingBridgePlugin owner;

    public final long token;

    public final ArrayList values;

    public final boolean spo2Flag;

    public final int generation;

    public final long receivedAt;

    public SampleDeliveryTask(
            RingBridgePlugin parser,
            long token,
            ArrayList values,
            boolean spo2,
            int generation,
            long recvTime
    ) {
        this.owner = parser;
        this.token = token;
        this.values = values;
        this.spo2Flag = spo2;
        this.generation = generation;
        this.receivedAt = recvTime;
    }

    @Override
    public final void run() {
        RingBridgePlugin parser = this.owner;
        if (!parser.measurementClock.isCurrent(this.token)) {
            return;
        }

        ArrayList values = this.values;
        int size = values.size();
        for (int i = 0; i < size; i++) {
            Object obj = ((Map) values.get(i)).get("value");
            parser.onLiveReading(this.generation, (Number) obj, this.receivedAt);
        }

        // finishMeasurement runs only if the batch was flagged spo2, the stored generation equals
        // plugin.sessionGeneration, and activeMetric passes the Intrinsics.areEqual check against "spo2". A
        // stale batch never gets here because of the early return.
        if (this.spo2Flag &&
                this.generation == parser.sessionGeneration &&
                Intrinsics.areEqual(parser.activeMetric, "spo2")) {
            parser.finishMeasurement();
        }
    }
}
