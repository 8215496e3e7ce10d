/*
 * Runnable that reports one manual measurement. It emits a raw "manual_measurement" payload
 * holding the metric, value, observation time and sample count. It then passes the parsed metadata
 * to RingBridgePlugin.emitRecordsDefault along with the constant 24.
 */
package app.ble.sync;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import protocol.RingParser;

public final class ManualMeasurementTask implements Runnable {
    public final RingBridgePlugin owner;

    public final int generation;

    public final String metric;
    public final Number obj;
    public final long timestamp;

    public final int sampleCount;

    public final Map metadata;

    public ManualMeasurementTask(
            RingBridgePlugin owner,
            int generation,
            String metric,
            Number obj,
            long timestamp,
            int sampleCount,
            Map metadata
    ) {
        this.owner = owner;
        this.generation = generation;
        this.metric = metric;
        this.obj = obj;
        this.timestamp = timestamp;
        this.sampleCount = sampleCount;
        this.metadata = metadata;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Pair[] pairs = new Pair[4];

        pairs[0] = new Pair(
                "metric",
                this.metric);

        pairs[1] = new Pair(
                "value",
                this.obj);

        // observed_at carries the timestamp as formatted by RingParser.formatTimestamp, while
        // sample_count is boxed to Integer just below.
        String iso = RingParser.formatTimestamp(this.timestamp);

        pairs[2] = new Pair("observed_at", iso);

        Integer samples = this.sampleCount;
        pairs[3] = new Pair(
                "sample_count",
                samples);

        Map base = MapsKt.mapOf(pairs);

        RingBridgePlugin plugin = this.owner;

        // Unlike in BlePacketTask, the boolean result of emitRawPayload is ignored here, so the
        // delivery below runs whether or not the raw payload was accepted.
        plugin.emitRawPayload(
                this.generation,
                "manual_measurement",
                base);

        // Only the metadata, through RingParser.parseMetadata, reaches delivery; the value and
        // timestamp appear only in the raw payload.
        RingBridgePlugin.emitRecordsDefault(
                plugin,
                this.generation,
                RingParser.parseMetadata(this.metadata),
                24);
    }
}
