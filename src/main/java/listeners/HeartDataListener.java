/*
 * Vendor SDK listener for the heart-rate streams ("RCVD_Daily_Heart_k6", "RCVD_Sport_Heart_k6"
 * and the live "RCVD_SPORT_HEART_FOR_SHOW"), one instance per stream. Like the HRV conversion in
 * SyncDataCallback, it stores the SDK fields as a raw "heart_rate" payload, delivers every reading
 * that Measurements.create accepts as records, and passes the readings taken during a running
 * heart_rate measurement to ValueSamplePoster (its map kind) on the main thread. The generation
 * captured at registration lets the plugin drop data from an earlier connection.
 */
package listeners;

import app.ble.sync.RingBridgePlugin;
import app.ble.sync.ValueSamplePoster;
import app.metrics.Measurements;

import ce.com.cenewbluesdk.entity.k6.K6_HeartStruct;
import ce.com.cenewbluesdk.proxy.interfaces.K6BleDataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class HeartDataListener implements K6BleDataResult {
    public final RingBridgePlugin plugin;
    public final String stream;
    public final int generation;

    public HeartDataListener(RingBridgePlugin plugin, String stream, int generation) {
        this.plugin = plugin;
        this.stream = stream;
        this.generation = generation;
    }

    @Override
    public final boolean bleDataResult(Object data) {
        List<K6_HeartStruct> infos = (List) data;
        // Token, start time and active metric are captured together, as for HRV.
        long token = plugin.measurementToken;
        long start = plugin.measurementStartMillis;
        boolean measuring = Intrinsics.areEqual(plugin.activeMetric, "heart_rate");
        ArrayList raw = new ArrayList(infos.size());
        for (K6_HeartStruct info : infos) {
            raw.add(MapsKt.mapOf(new Pair("time", info.getTime()), new Pair("value", info.getHeartNums())));
        }
        plugin.emitRawPayload(generation, "heart_rate", MapsKt.mapOf(new Pair("stream", stream), new Pair("samples", raw)));
        ArrayList records = new ArrayList();
        ArrayList readings = new ArrayList();
        for (K6_HeartStruct info : infos) {
            Map<String, Object> record = Measurements.create("heart_rate", info.getHeartNums(), "bpm", info.getTime(), System.currentTimeMillis());
            if (record == null) continue;
            // Only readings inside the running measurement's window (start rounded down to whole
            // seconds, up to 2000 ms of future device time) reach it.
            if (measuring && info.getTime() >= (start / 1000) * 1000 && info.getTime() <= System.currentTimeMillis() + 2000) {
                ((Map) record.get("metadata")).put("measurement_mode", "manual");
                readings.add(record);
            }
            records.add(record);
        }
        RingBridgePlugin.emitRecordsDefault(plugin, generation, records, 28);
        plugin.mainHandler.post(new ValueSamplePoster(plugin, token, readings, generation, 1));
        return false;
    }
}
