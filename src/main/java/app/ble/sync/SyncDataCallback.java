/*
 * Turns the vendor SDK's data callbacks into this plugin's events, with kind choosing one of eight
 * conversions: sleep, device info, function support, battery, SpO2, HRV, temperature, and steps
 * (the default). Most branches first send the SDK fields unchanged through emitRawPayload, then
 * build measurement maps with Measurements.create and deliver them with
 * RingBridgePlugin.emitRecordsDefault. Every branch tags its output with the sessionId captured at
 * construction, so RingBridgePlugin can drop results from an earlier connection. The sleep branch
 * is different: under the plugin's lock it writes straight into the plugin's inbox and updates the
 * receive counters. Results that must reach manual-measurement state are posted to mainHandler
 * rather than applied on the callback thread.
 */
package app.ble.sync;

import app.device.HexParser;
import app.device.InboxDatabase;
import app.metrics.Measurements;
import app.evletro.EvleTroTask;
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

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.jvm.internal.markers.KMutableMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class SyncDataCallback implements K6BleDataResult {
    /**
     * Chosen by whoever registers the callback; any value other than 0 to 6 falls through to the
     * steps conversion.
     */
    public final int kind;

    public final RingBridgePlugin session;

    /**
     * Connection generation at registration time; the plugin compares it with sessionGeneration to
     * ignore callbacks that arrive after a reconnect or user change.
     */
    public final int sessionId;

    public SyncDataCallback(RingBridgePlugin session, int sessionId, int kind) {
        this.kind = kind;
        this.session = session;
        this.sessionId = sessionId;
    }

    // kind selects which SDK data type this callback converts
    @Override
    public final boolean bleDataResult(Object data) {
        // Every branch returns false whatever happens to the data.
        switch (this.kind) {
            case 0:
                RingBridgePlugin ringBridgePlugin = this.session;
                int i = this.sessionId;
                List<K6_Sleep> infos = (ArrayList<K6_Sleep>) (List) data;
                // A null list throws NullPointerException here, before any work is done.
                infos.getClass();
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(infos, 10));
                for (K6_Sleep info : infos) {
                    arrayList.add(MapsKt.mapOf(new Pair("sleepType", info.getSleepType()),
                            new Pair("sleepTime", info.getSleepTime())));
                }
                // The lock keeps the user, device and generation checks consistent with the inbox
                // write and the counter updates; sleep data is dropped silently when no user or
                // device is connected or the session has moved on.
                synchronized (ringBridgePlugin) {
                    String str = ringBridgePlugin.connectedUserId;
                    if (str != null) {
                        String str2 = ringBridgePlugin.connectedDeviceId;
                        if (str2 != null && i == ringBridgePlugin.sessionGeneration && str.equals(ringBridgePlugin.userId)) {
                            try {
                                InboxDatabase messageInbox = ringBridgePlugin.inbox;
                                if (messageInbox == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("inbox");
                                    throw null;
                                }
                                // Each item storeAll returns is sent as its own event, so one
                                // sleep callback can produce several events and several increments
                                // of receivedBatches.
                                for (Object item : messageInbox.storeAll(str, MapsKt.mapOf(new Pair("type", "raw"), new Pair("vendor", "sr"), new Pair("deviceIdentifier", str2), new Pair("kind", "sleep"), new Pair("payload", arrayList)))) {
                                    Map map = (Map) item;
                                    ringBridgePlugin.sendEvent(map);
                                    ringBridgePlugin.receivedBatches++;
                                    int i2 = ringBridgePlugin.receivedRecords;
                                    Object obj = map.get("records");
                                    // An item with no "records" entry throws here; the catch below
                                    // turns that into onStorageError and skips the remaining
                                    // items.
                                    obj.getClass();
                                    ringBridgePlugin.receivedRecords = i2 + ((List) obj).size();
                                    ringBridgePlugin.emitSyncState("receiving", null);
                                }
                            } catch (Exception unused) {
                                // Any failure while storing or sending is reported only through
                                // onStorageError; the sleep rows from this callback are not
                                // retried.
                                ringBridgePlugin.onStorageError();
                            }
                        }
                    }
                }
                return false;
            case 1:
                RingBridgePlugin ringBridgePlugin2 = this.session;
                int sessionId = this.sessionId;
                K6_DevInfoStruct k6_DevInfoStruct = (K6_DevInfoStruct) data;
                // Taken before the raw payload is emitted so emitDeviceInfo gets the time the
                // callback arrived.
                long jCurrentTimeMillis = System.currentTimeMillis();
                ringBridgePlugin2.emitRawPayload(sessionId, "device_info", MapsKt.mapOf(new Pair("softwareVersion", k6_DevInfoStruct.getSoftwareVer()), new Pair("hardwareVersion", k6_DevInfoStruct.getHardwareVer())));
                // Only the software version string is parsed for the fingerprint; the hardware
                // version appears only in the raw payload.
                Map versionFingerprint = HexParser.parseVersion(k6_DevInfoStruct.getSoftwareVer());
                versionFingerprint.getClass();
                ringBridgePlugin2.emitDeviceInfo(sessionId, versionFingerprint, jCurrentTimeMillis);
                return false;
            case 2:
                RingBridgePlugin ringBridgePlugin3 = this.session;
                int sessionId2 = this.sessionId;
                K6_DATA_TYPE_FUNCTION_CONTROL k6_DATA_TYPE_FUNCTION_CONTROL = (K6_DATA_TYPE_FUNCTION_CONTROL) data;
                // Capability flags are read from three SDK getters; heart_rate comes from whether
                // the measure button is available.
                Map functionMap = MapsKt.mapOf(new Pair("heart_rate", k6_DATA_TYPE_FUNCTION_CONTROL.isHr_measure_button()), new Pair("spo2", k6_DATA_TYPE_FUNCTION_CONTROL.isHasO2()), new Pair("hrv", k6_DATA_TYPE_FUNCTION_CONTROL.isHasHrvSupported()));
                // Applied on the main thread through EvleTroTask, so plugin state is not changed
                // from the SDK callback thread.
                ringBridgePlugin3.mainHandler.post(new EvleTroTask(sessionId2, ringBridgePlugin3, functionMap, 4));
                return false;
            case 3:
                RingBridgePlugin ringBridgePlugin4 = this.session;
                int sessionId3 = this.sessionId;
                K6_DATA_TYPE_BATTERY_INFO k6_DATA_TYPE_BATTERY_INFO = (K6_DATA_TYPE_BATTERY_INFO) data;
                long jCurrentTimeMillis2 = System.currentTimeMillis();
                ringBridgePlugin4.emitRawPayload(sessionId3, "battery", MapsKt.mapOf(new Pair("battery", k6_DATA_TYPE_BATTERY_INFO.getBattery()), new Pair("charging", k6_DATA_TYPE_BATTERY_INFO.isChargerStatus())));
                int battery = k6_DATA_TYPE_BATTERY_INFO.getBattery();
                // Readings outside 0 to 100 still call emitDeviceInfo, but with an empty map: 87
                // gives {battery=87}, while 255 or -1 give {}.
                Map batteryMap = battery < 0 || battery > 100 ? Collections.emptyMap() : Collections.singletonMap("battery", Integer.valueOf(battery));
                batteryMap.getClass();
                ringBridgePlugin4.emitDeviceInfo(sessionId3, batteryMap, jCurrentTimeMillis2);
                return false;
            case 4:
                RingBridgePlugin ringBridgePlugin5 = this.session;
                int sessionId4 = this.sessionId;
                List<K6_DATA_TYPE_REAL_O2> value = (ArrayList<K6_DATA_TYPE_REAL_O2>) (List) data;
                // Token and active metric are read once, at arrival, so the posted task gets the
                // measurement state that held when the samples came in.
                long j = ringBridgePlugin5.measurementToken;
                boolean zEquals = Intrinsics.areEqual(ringBridgePlugin5.activeMetric, "spo2");
                value.getClass();
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(value, 10));
                for (K6_DATA_TYPE_REAL_O2 k6_DATA_TYPE_REAL_O2 : value) {
                    arrayList2.add(MapsKt.mapOf(new Pair("time", k6_DATA_TYPE_REAL_O2.getTime()), new Pair("value", k6_DATA_TYPE_REAL_O2.getValue()), new Pair("isEnd", k6_DATA_TYPE_REAL_O2.isEnd())));
                }
                // Raw samples, end markers included, are always emitted, even when no SpO2
                // measurement is active.
                ringBridgePlugin5.emitRawPayload(sessionId4, "spo2", arrayList2);
                if (zEquals) {
                    long jCurrentTimeMillis3 = System.currentTimeMillis();
                    ArrayList arrayList3 = new ArrayList();
                    for (Object obj2 : value) {
                        // End-marker samples are left out of the measurement values and only
                        // decide the final flag below.
                        if (!((K6_DATA_TYPE_REAL_O2) obj2).isEnd()) {
                            arrayList3.add(obj2);
                        }
                    }
                    ArrayList arrayList4 = new ArrayList();
                    for (Object obj3 : arrayList3) {
                        K6_DATA_TYPE_REAL_O2 k6_DATA_TYPE_REAL_O2Intercepted = (K6_DATA_TYPE_REAL_O2) obj3;
                        // Device time is not used as the recorded time; every sample in this batch
                        // gets the same arrival time, and the device time is kept as raw_time in
                        // metadata.
                        Map<String, Object> mapIntercepted = Measurements.create("spo2", k6_DATA_TYPE_REAL_O2Intercepted.getValue(), "%", jCurrentTimeMillis3, System.currentTimeMillis());
                        if (mapIntercepted != null) {
                            Map map2Intercepted = (Map) mapIntercepted.get("metadata");
                            map2Intercepted.put("measurement_mode", "manual");
                            map2Intercepted.put("time_basis", "received_at");
                            map2Intercepted.put("raw_time", Long.valueOf(k6_DATA_TYPE_REAL_O2Intercepted.getTime()));
                        }
                        if (mapIntercepted != null) {
                            arrayList4.add(mapIntercepted);
                        }
                    }
                    RingBridgePlugin.emitRecordsDefault(ringBridgePlugin5, sessionId4, arrayList4, 28);
                    // true when any sample marks the end of the measurement
                    boolean z = false;
                    // Stops at the first end marker; a batch without one leaves the measurement
                    // open for later batches.
                    for (K6_DATA_TYPE_REAL_O2 sample : value) {
                        if (sample.isEnd()) {
                            z = true;
                            break;
                        }
                    }
                    ringBridgePlugin5.mainHandler.post(new SampleDeliveryTask(ringBridgePlugin5, j, arrayList4, z, sessionId4, jCurrentTimeMillis3));
                }
                return false;
            case 5:
                RingBridgePlugin ringBridgePlugin6 = this.session;
                int sessionId5 = this.sessionId;
                List<K6_HrvStruct> infos2 = (ArrayList<K6_HrvStruct>) (List) data;
                // Token, start time and active metric are captured together so the window check
                // and the posted task refer to the same measurement.
                long j2 = ringBridgePlugin6.measurementToken;
                long j3 = ringBridgePlugin6.measurementStartMillis;
                boolean zEquals2 = Intrinsics.areEqual(ringBridgePlugin6.activeMetric, "hrv");
                infos2.getClass();
                ArrayList arrayList5 = new ArrayList(CollectionsKt.collectionSizeOrDefault(infos2, 10));
                for (K6_HrvStruct k6_HrvStruct : infos2) {
                    arrayList5.add(MapsKt.mapOf(new Pair("time", k6_HrvStruct.getTime()), new Pair("value", String.valueOf(k6_HrvStruct.getHrvNums()))));
                }
                ringBridgePlugin6.emitRawPayload(sessionId5, "hrv", arrayList5);
                ArrayList arrayList6 = new ArrayList();
                ArrayList arrayList7 = new ArrayList();
                for (K6_HrvStruct k6_HrvStruct2 : infos2) {
                    Map<String, Object> mapIntercepted2 = Measurements.create("hrv", k6_HrvStruct2.getHrvNums(), "ms", k6_HrvStruct2.getTime(), System.currentTimeMillis());
                    if (mapIntercepted2 != null) {
                        // Only HRV readings from the current manual measurement are passed to the
                        // poster. The start is rounded down to whole seconds, and up to 2000 ms of
                        // future device time is allowed. For example, a start of 1700000123456
                        // gives a lower bound of 1700000123000.
                        if (zEquals2 && k6_HrvStruct2.getTime() >= (j3 / 1000) * 1000 && k6_HrvStruct2.getTime() <= System.currentTimeMillis() + 2000) {
                            Object obj5 = mapIntercepted2.get("metadata");
                            // The manual tag is written only when metadata passes this type check;
                            // the reading is still collected either way.
                            Map map3 = obj5 instanceof Map ? (obj5 instanceof KMappedMarker && !(obj5 instanceof KMutableMap)) ? null : (Map) obj5 : null;
                            if (map3 != null) {
                                map3.put("measurement_mode", "manual");
                            }
                            Object obj6 = mapIntercepted2.get("value");
                            obj6.getClass();
                            arrayList6.add((Number) obj6);
                        }
                    }
                    if (mapIntercepted2 != null) {
                        arrayList7.add(mapIntercepted2);
                    }
                }
                // Every reading that Measurements.create accepted is sent, whether or not it fell
                // inside the measurement window.
                RingBridgePlugin.emitRecordsDefault(ringBridgePlugin6, sessionId5, arrayList7, 28);
                // Posted even when arrayList6 is empty, so the main thread always sees the token
                // for this batch.
                ringBridgePlugin6.mainHandler.post(new ValueSamplePoster(ringBridgePlugin6, j2, arrayList6, sessionId5, 0));
                return false;
            case 6:
                RingBridgePlugin ringBridgePlugin7 = this.session;
                int sessionId6 = this.sessionId;
                List<K6_TempStruct> temperatures = (ArrayList<K6_TempStruct>) (List) data;
                temperatures.getClass();
                ArrayList arrayList8 = new ArrayList(CollectionsKt.collectionSizeOrDefault(temperatures, 10));
                for (K6_TempStruct k6_TempStruct : temperatures) {
                    arrayList8.add(MapsKt.mapOf(new Pair("time", k6_TempStruct.getTime()), new Pair("value", String.valueOf(k6_TempStruct.getTempValue()))));
                }
                ringBridgePlugin7.emitRawPayload(sessionId6, "temperature", arrayList8);
                ArrayList arrayList9 = new ArrayList();
                for (Object obj7 : temperatures) {
                    K6_TempStruct k6_TempStructIntercepted = (K6_TempStruct) obj7;
                    // Temperatures keep the device's own time as recorded time, unlike SpO2, which
                    // uses arrival time.
                    Map<String, Object> mapIntercepted3 = Measurements.create("temperature", k6_TempStructIntercepted.getTempValue(), "\u00b0C", k6_TempStructIntercepted.getTime(), System.currentTimeMillis());
                    if (mapIntercepted3 != null) {
                        arrayList9.add(mapIntercepted3);
                    }
                }
                RingBridgePlugin.emitRecordsDefault(ringBridgePlugin7, sessionId6, arrayList9, 28);
                return false;
            default:
                RingBridgePlugin ringBridgePlugin8 = this.session;
                int sessionId7 = this.sessionId;
                List<K6_Sport> infos3 = (ArrayList<K6_Sport>) (List) data;
                infos3.getClass();
                ArrayList arrayList10 = new ArrayList(CollectionsKt.collectionSizeOrDefault(infos3, 10));
                for (K6_Sport k6_Sport : infos3) {
                    arrayList10.add(MapsKt.mapOf(new Pair("startTime", k6_Sport.getStarTime()), new Pair("walkSteps", k6_Sport.getWalkSteps()), new Pair("walkDistance", k6_Sport.getDistance()), new Pair("walkCalories", k6_Sport.getCalories()), new Pair("walkDuration", k6_Sport.getDuration())));
                }
                ringBridgePlugin8.emitRawPayload(sessionId7, "steps", arrayList10);
                // Read once, outside the lock, so every derived row in this batch is keyed by the
                // same device id.
                String str3 = ringBridgePlugin8.connectedDeviceId;
                long jCurrentTimeMillis4 = System.currentTimeMillis();
                ArrayList arrayList11 = new ArrayList();
                for (Object obj8 : infos3) {
                    K6_Sport k6_SportIntercepted = (K6_Sport) obj8;
                    // Step counts use the start time converted by TimeUtil.s2CForDev; the derived
                    // rows below use the raw startTime as Unix seconds instead.
                    Map<String, Object> mapIntercepted4 = Measurements.create("steps", k6_SportIntercepted.getWalkSteps(), "steps", TimeUtil.s2CForDev(k6_SportIntercepted.getStarTime(), true).getTimeInMillis(), System.currentTimeMillis());
                    if (mapIntercepted4 != null) {
                        arrayList11.add(mapIntercepted4);
                    }
                }
                ArrayList arrayList12 = new ArrayList();
                for (Object obj9 : arrayList10) {
                    Map row = (Map) obj9;
                    ArrayList arrayList13 = new ArrayList();
                    // A row yields nothing unless a device id exists and startTime passes
                    // isBoundedNumber against 4294967295; rejected rows just add an empty list.
                    if (row != null && str3 != null && !str3.trim().isEmpty()
                            && Measurements.isBoundedNumber(4294967295L, row.get("startTime"))) {
                        long jLongValue3 = ((Number) row.get("startTime")).longValue();
                        // Start times below 946684800 seconds are dropped.
                        if (jLongValue3 >= 946684800L) {
                            long j4 = jLongValue3 * 1000L;
                            // Rows starting more than five minutes (300000 ms) after now are
                            // dropped; any start in the past is accepted.
                            if (j4 - jCurrentTimeMillis4 <= 300000L) {
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // This one metadata map, with a copy of the raw row, is shared by
                                // all three metrics derived from the row, so changing one entry's
                                // metadata changes all three.
                                Map<String, Object> mapBuilder = new LinkedHashMap<>();
                                mapBuilder.put("vendor", "sr");
                                mapBuilder.put("mapping_version", "sr-activity-v1");
                                mapBuilder.put("aggregation", "daily_cumulative_snapshot");
                                mapBuilder.put("time_basis", "unix_seconds");
                                mapBuilder.put("raw", new LinkedHashMap(row));
                                // metric name, unit, source key in the raw row
                                String[][] strArr = {new String[]{"distance", "km", "walkDistance"}, new String[]{"calories", "kcal", "walkCalories"}, new String[]{"activity_duration", "s", "walkDuration"}};
                                // Upper bounds, in the same order as strArr, used by
                                // isBoundedNumber: distance 1000000, calories 100000000, duration
                                // 90000.
                                long[] jArr = {1000000L, 100000000L, 90000L};
                                for (int i3 = 0; i3 < 3; i3++) {
                                    Object obj11 = row.get(strArr[i3][2]);
                                    if (Measurements.isBoundedNumber(jArr[i3], obj11)) {
                                        long jLongValue4 = ((Number) obj11).longValue();
                                        Map<String, Object> mapBuilder2 = new LinkedHashMap<>();
                                        StringBuilder sb = new StringBuilder();
                                        // The identity string uses the upper-cased device id, the
                                        // metric, the start and the raw value. Re-sending the same
                                        // row gives the same source_id, while a changed cumulative
                                        // value gives a new one.
                                        sb.append("sr-activity-v1|");
                                        sb.append(str3.toUpperCase(Locale.ROOT));
                                        sb.append('|');
                                        sb.append(strArr[i3][0]);
                                        sb.append('|');
                                        sb.append(jLongValue3);
                                        sb.append('|');
                                        sb.append(jLongValue4);
                                        mapBuilder2.put("source_id", "sr-activity-v1:".concat(Measurements.digest(sb.toString())));
                                        mapBuilder2.put("metric", strArr[i3][0]);
                                        // Distance and calories are divided by 1000 (walkDistance
                                        // 2500 gives 2.5 km); duration stays a whole number of
                                        // seconds.
                                        mapBuilder2.put("value", i3 == 2 ? (Object) Long.valueOf(jLongValue4) : Double.valueOf(((double) jLongValue4) / 1000.0d));
                                        mapBuilder2.put("unit", strArr[i3][1]);
                                        mapBuilder2.put("recorded_at", simpleDateFormat.format(new Date(j4)));
                                        mapBuilder2.put("metadata", mapBuilder);
                                        arrayList13.add(mapBuilder2);
                                    }
                                }
                            }
                        }
                    }
                    arrayList12.addAll(arrayList13);
                }
                // The step measurements and the derived activity rows are passed together through
                // plus into a single emitRecordsDefault call.
                RingBridgePlugin.emitRecordsDefault(ringBridgePlugin8, sessionId7, CollectionsKt.plus(arrayList11, arrayList12), 28);
                return false;
        }
    }
}
