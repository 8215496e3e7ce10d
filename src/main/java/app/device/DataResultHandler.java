/*
 * Receives parsed results from the K6 Bluetooth SDK and turns them into plugin output, with kind
 * choosing which result type bleDataResult casts to. Most kinds first forward a raw copy through
 * sendRawPacket, then build metric records with InboxMetrics.buildMetricMap and pass them to
 * sendRecords, tagged with the inst generation captured at construction. Sleep segments instead go
 * into owner.inbox under the owner's lock. Capability flags and the spo2 and hrv results are also
 * posted to mainHandler as tasks. Every kind returns false.
 */
package app.device;

import app.dispatch.PluginTask;
import app.metrics.InboxMetrics;
import app.util.NumberUtil;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_BATTERY_INFO;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_FUNCTION_CONTROL;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_REAL_O2;
import ce.com.cenewbluesdk.entity.k6.K6_DevInfoStruct;
import ce.com.cenewbluesdk.entity.k6.K6_HrvStruct;
import ce.com.cenewbluesdk.entity.k6.K6_Sleep;
import ce.com.cenewbluesdk.entity.k6.K6_Sport;
import ce.com.cenewbluesdk.entity.k6.K6_TempStruct;
import ce.com.cenewbluesdk.proxy.interfaces.K6BleDataResult;
import ce.com.cenewbluesdk.uitl.TimeUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Handles one kind of K6 data result, chosen by {@code kind}. */
public final class DataResultHandler implements K6BleDataResult {
    /**
     * Selects the branch of bleDataResult: 0 sleep, 1 device info, 2 function control, 3 battery,
     * 4 blood oxygen, 5 hrv, 6 temperature, any other value sport records.
     */
    public final int kind;
    public final RingPlugin owner;
    /**
     * Generation captured at construction; passed along with every send and, for sleep, compared
     * with owner.generation before storing.
     */
    public final int inst;

    public DataResultHandler(RingPlugin owner, int inst, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.inst = inst;
    }

    @Override public final boolean bleDataResult(Object result) {
        switch (kind) {
            case 0: {
                // Sleep segments: stored and emitted only while the connected session is current.
                RingPlugin r = owner; int i = inst;
                ArrayList<K6_Sleep> segments = (ArrayList<K6_Sleep>) result;
                ArrayList segs = new ArrayList<>(t6.i_2.i0(segments));
                for (K6_Sleep s : segments) segs.add(t6.r_2.Y(
                        new s6.c_2("sleepType", s.getSleepType()), new s6.c_2("sleepTime", s.getSleepTime())));
                // The connected user, device and generation are read and the inbox is written
                // under the owner's monitor, so all three checks see one consistent state; a
                // result for a disconnected or different user is dropped silently.
                synchronized (r) {
                    String userId = r.connectedUserId;
                    if (userId != null) {
                        String deviceId = r.deviceId;
                        if (deviceId != null && i == r.generation && userId.equals(r.userId)) {
                            try {
                                // insertRawAndBuild returns a list of maps; each is emitted and
                                // counted, receivedRecords grows by the size of its records list,
                                // and sync state receiving is emitted once per lane.
                                List lanes = r.inbox.insertRawAndBuild(userId, t6.r_2.Y(
                                        new s6.c_2("type", "raw"), new s6.c_2("vendor", "sr"),
                                        new s6.c_2("deviceIdentifier", deviceId),
                                        new s6.c_2("kind", "sleep"), new s6.c_2("payload", segs)));
                                for (Object o : lanes) {
                                    Map lane = (Map) o;
                                    r.emit(lane); r.receivedBatches++;
                                    r.receivedRecords += ((List) lane.get("records")).size();
                                    r.emitSyncState("receiving", null);
                                }
                            } catch (Exception e) { r.reportStorageError(); }
                        }
                    }
                }
                return false;
            }

            case 1: {
                RingPlugin r = owner; int i = inst;
                K6_DevInfoStruct info = (K6_DevInfoStruct) result;
                long received = System.currentTimeMillis();
                r.sendRawPacket("device_info", (Serializable) t6.r_2.Y(
                        new s6.c_2("softwareVersion", info.getSoftwareVer()),
                        new s6.c_2("hardwareVersion", info.getHardwareVer())), i);
                // The parsed version fields go out with the receipt time captured before the raw
                // packet was sent.
                Map fields = NumberUtil.parseVersion(info.getSoftwareVer());
                r.sendDeviceInfo(i, fields, received);
                return false;
            }

            case 2: {
                RingPlugin r = owner; int i = inst;
                K6_DATA_TYPE_FUNCTION_CONTROL info = (K6_DATA_TYPE_FUNCTION_CONTROL) result;
                Map support = t6.r_2.Y(
                        new s6.c_2("heart_rate", info.isHr_measure_button()),
                        new s6.c_2("spo2", info.isHasO2()),
                        new s6.c_2("hrv", info.isHasHrvSupported()));
                // Capability flags are not sent from here but posted as PluginTask kind 4 to
                // mainHandler.
                r.mainHandler.post(new PluginTask(i, r, support, 4));
                return false;
            }

            case 3: {
                RingPlugin r = owner; int i = inst;
                K6_DATA_TYPE_BATTERY_INFO battery = (K6_DATA_TYPE_BATTERY_INFO) result;
                long at = System.currentTimeMillis();
                r.sendRawPacket("battery", (Serializable) t6.r_2.Y(
                        new s6.c_2("battery", battery.getBattery()),
                        new s6.c_2("charging", battery.isChargerStatus())), i);
                int level = battery.getBattery();
                // Only a plausible percentage is reported as device info.
                Map fields = level >= 0 && level <= 100
                        ? Collections.singletonMap("battery", level) : Collections.EMPTY_MAP;
                // sendDeviceInfo runs even with an empty map, for example when the battery reads
                // 255.
                r.sendDeviceInfo(i, fields, at);
                return false;
            }

            case 4: {
                // Blood oxygen: mapped records only while a manual spo2 measurement runs.
                RingPlugin r = owner; int i = inst;
                ArrayList<K6_DATA_TYPE_REAL_O2> samples = (ArrayList<K6_DATA_TYPE_REAL_O2>) result;
                // measureTick and metric are read once, before records are built, so the dispatch
                // task carries the tick of the measurement that was running when the batch
                // arrived.
                long tick = r.measureTick;
                boolean measuring = d7.h_2.a(r.metric, "spo2");
                ArrayList raw = new ArrayList<>(t6.i_2.i0(samples));
                for (K6_DATA_TYPE_REAL_O2 s : samples) raw.add(t6.r_2.Y(
                        new s6.c_2("time", s.getTime()), new s6.c_2("value", s.getValue()),
                        new s6.c_2("isEnd", s.isEnd())));
                // The raw packet is sent whether or not a spo2 measurement is active; records are
                // built only while measuring.
                r.sendRawPacket("spo2", raw, i);
                if (measuring) {
                    long captured = System.currentTimeMillis();
                    List pending = new ArrayList<>();
                    // Samples flagged isEnd produce no record; they only mark that the measurement
                    // finished.
                    for (K6_DATA_TYPE_REAL_O2 s : samples) if (!s.isEnd()) pending.add(s);
                    List records = new ArrayList<>();
                    for (Object o : pending) {
                        K6_DATA_TYPE_REAL_O2 s = (K6_DATA_TYPE_REAL_O2) o;
                        double value = s.getValue();
                        long rawTime = s.getTime();
                        HashMap lane = InboxMetrics.buildMetricMap(
                                "spo2", value, "%", captured, System.currentTimeMillis());
                        // All records of one batch share captured as their time, so several
                        // samples get the same timestamp; a null from buildMetricMap drops that
                        // sample.
                        if (lane != null) {
                            // Recorded at receipt time; the ring's own time is kept as raw_time.
                            Map metadata = (Map) lane.get("metadata");
                            metadata.put("measurement_mode", "manual");
                            metadata.put("time_basis", "received_at");
                            metadata.put("raw_time", rawTime);
                            records.add(lane);
                        }
                    }
                    // Records go out before the dispatch task is posted; ended is true if any
                    // sample in the batch has isEnd, not only the last one.
                    r.sendRecords(i, records, true);
                    boolean ended = false;
                    for (K6_DATA_TYPE_REAL_O2 s : samples) if (s.isEnd()) { ended = true; break; }
                    r.mainHandler.post(new ReadingsDispatchTask(r, tick, records, ended, i, captured));
                }
                return false;
            }

            case 5: {
                RingPlugin r = owner; int i = inst;
                ArrayList<K6_HrvStruct> rows = (ArrayList<K6_HrvStruct>) result;
                long tick = r.measureTick;
                long startedAt = r.measureStartedAt;
                // Unlike spo2, hrv records are built and sent whether or not a measurement runs;
                // measuring only decides which values reach ValuesDispatchTask.
                boolean measuring = d7.h_2.a(r.metric, "hrv");
                ArrayList raw = new ArrayList<>(t6.i_2.i0(rows));
                for (K6_HrvStruct hv : rows) raw.add(t6.r_2.Y(
                        new s6.c_2("time", hv.getTime()),
                        new s6.c_2("value", String.valueOf(hv.getHrvNums()))));
                r.sendRawPacket("hrv", raw, i);
                List values = new ArrayList<>();
                List out = new ArrayList<>();
                for (K6_HrvStruct hv : rows) {
                    HashMap lane = InboxMetrics.buildMetricMap("hrv", hv.getHrvNums(), "ms", hv.getTime(),
                            System.currentTimeMillis());
                    if (lane == null) continue;
                    if (measuring) {
                        long time = hv.getTime();
                        // Counts only samples since the measurement start (floored to the second), up to 2 s ahead.
                        if (time >= startedAt / 1000L * 1000L && hv.getTime() <= System.currentTimeMillis() + 2000) {
                            Object metadata = lane.get("metadata");
                            if (metadata instanceof Map) ((Map) metadata).put("measurement_mode", "manual");
                            // Values are read back from each record's value field, not from the
                            // struct.
                            values.add((Number) lane.get("value"));
                        }
                    }
                    out.add(lane);
                }
                r.sendRecords(i, out, true);
                // The task is posted even when values is empty, for example when no hrv
                // measurement runs.
                r.mainHandler.post(new ValuesDispatchTask(r, tick, values, i, 0));
                return false;
            }

            case 6: {
                RingPlugin r = owner; int i = inst;
                ArrayList<K6_TempStruct> rows = (ArrayList<K6_TempStruct>) result;
                ArrayList raw = new ArrayList<>(t6.i_2.i0(rows));
                for (K6_TempStruct t : rows) raw.add(t6.r_2.Y(
                        new s6.c_2("time", t.getTime()),
                        new s6.c_2("value", String.valueOf(t.getTempValue()))));
                r.sendRawPacket("temperature", raw, i);
                List out = new ArrayList<>();
                for (K6_TempStruct t : rows) {
                    // Each temperature record uses the row's own time, unlike spo2, which uses
                    // receipt time.
                    HashMap lane = InboxMetrics.buildMetricMap("temperature", t.getTempValue(), "\u00b0C",
                            t.getTime(), System.currentTimeMillis());
                    if (lane != null) out.add(lane);
                }
                r.sendRecords(i, out, true);
                return false;
            }

            default: {
                RingPlugin r = owner; int i = inst;
                ArrayList<K6_Sport> sports = (ArrayList<K6_Sport>) result;
                ArrayList points = new ArrayList<>(t6.i_2.i0(sports));
                for (K6_Sport s : sports) points.add(t6.r_2.Y(
                        new s6.c_2("startTime", s.getStarTime()), new s6.c_2("walkSteps", s.getWalkSteps()),
                        new s6.c_2("walkDistance", s.getDistance()), new s6.c_2("walkCalories", s.getCalories()),
                        new s6.c_2("walkDuration", s.getDuration())));
                r.sendRawPacket("steps", points, i);

                // deviceId is read once; without it no daily rollups are built, but step records
                // are still sent.
                String deviceId = r.deviceId;
                long captured = System.currentTimeMillis();
                List lanes = new ArrayList<>();
                for (K6_Sport s : sports) {
                    HashMap lane = InboxMetrics.buildMetricMap(
                            "steps", s.getWalkSteps(), "steps",
                            TimeUtil.s2CForDev(s.getStarTime(), true).getTimeInMillis(), System.currentTimeMillis());
                    if (lane != null) lanes.add(lane);
                }
                List dailyRollups = new ArrayList<>();
                for (Object point : points) {
                    Map p = (Map) point;
                    List rollup = new ArrayList<>();
                    // Rollups need a non-blank deviceId and a startTime that
                    // InboxMetrics.fitsWithin accepts against 4_294_967_295; startTime is then
                    // treated as Unix seconds.
                    if (p != null && deviceId != null && !deviceId.trim().isEmpty() && InboxMetrics.fitsWithin(
                            4_294_967_295L, p.get("startTime"))) {
                        long day = ((Number) p.get("startTime")).longValue();
                        // Start must lie after 2000-01-01 and at most 5 minutes in the future.
                        if (day >= 946_684_800L && (day * 1000L) - captured <= 300_000L) {
                            DateFormat fmt = new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Map<String, Object> metadata = new LinkedHashMap<>();
                            metadata.put("vendor", "sr");
                            metadata.put("mapping_version", "sr-activity-v1");
                            metadata.put("aggregation", "daily_cumulative_snapshot");
                            metadata.put("time_basis", "unix_seconds");
                            // One metadata map, holding a copy of the point map, is shared by all
                            // lanes built from this point.
                            metadata.put("raw", new LinkedHashMap<>(p));
                            String[][] specs = {
                                    {"distance", "km", "walkDistance"},
                                    {"calories", "kcal", "walkCalories"},
                                    {"activity_duration", "s", "walkDuration"}};
                            // Upper bounds for fitsWithin, matched by index with specs; a field
                            // that fails its bound is skipped while the other fields are still
                            // emitted.
                            long[] limits = {1_000_000L, 100_000_000L, 90_000L};
                            for (int k = 0; k < specs.length; k++) {
                                Object source = p.get(specs[k][2]);
                                if (!InboxMetrics.fitsWithin(limits[k], source)) continue;
                                long value = ((Number) source).longValue();
                                Map<String, Object> lane = new LinkedHashMap<>();
                                // The hashed text joins mapping name, upper-cased device id,
                                // metric, start seconds and value with a bar, for example
                                // sr-activity-v1|AB12|calories|1700000000|25000.
                                lane.put("source_id", "sr-activity-v1:".concat(InboxMetrics.sourceHash(
                                        "sr-activity-v1|" + deviceId.toUpperCase(Locale.ROOT)
                                                + "|" + specs[k][0] + "|" + day + "|" + value)));
                                lane.put("metric", specs[k][0]);
                                // Duration stays a whole number; distance and calories are divided
                                // by 1000, so walkDistance 2500 becomes 2.5.
                                lane.put("value", k == 2 ? (Object) value : value / 1000.0);
                                lane.put("unit", specs[k][1]);
                                lane.put("recorded_at", fmt.format(new Date(day * 1000L)));
                                lane.put("metadata", metadata);
                                rollup.add(lane);
                            }
                        }
                    }
                    dailyRollups.addAll(rollup);
                }
                // Step records and rollups go through t6.g_2.n0 into a single sendRecords call.
                r.sendRecords(i, t6.g_2.n0(lanes, dailyRollups), true);
                return false;
            }
        }
    }
}
