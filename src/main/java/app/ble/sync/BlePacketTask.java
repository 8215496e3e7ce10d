/*
 * Runnable that handles one raw BLE packet. It first emits the packet as a Base64 "ble_packet" raw
 * payload. Only if emitRawPayload returns true does it parse the packet with
 * RingParser.parsePacket and pass the samples to plugin.emitRecords, together with closed,
 * readItem and the sync session id. Packets of at least 16 bytes may also produce vendor info for
 * emitDeviceInfo. Any exception during parsing or delivery cancels the sync session and reports
 * SDK_PARSE_FAILED.
 */
package app.ble.sync;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.device.HexParser;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import protocol.RingParser;
import timezone.ZoneTimeline;

public final class BlePacketTask implements Runnable {

    public final RingBridgePlugin owner;

    public final int generation;

    public final byte[] rawPacket;
    public final String receivedAt;

    public final String source;

    public final ZoneTimeline timeline;

    public final long timestamp;

    public final boolean closed;
    public final Integer readItem;

    public final ClockSyncSession sessionState;

    public BlePacketTask(RingBridgePlugin plugin, int generation, byte[] rawPacket, String receivedAt, String source,
                         ZoneTimeline timeline, long timestamp, boolean closed, Integer readItem,
                         ClockSyncSession sessionState) {
        this.owner = plugin;
        this.generation = generation;
        this.rawPacket = rawPacket;
        this.receivedAt = receivedAt;
        this.source = source;
        this.timeline = timeline;
        this.timestamp = timestamp;
        this.closed = closed;
        this.readItem = readItem;
        this.sessionState = sessionState;
    }

    @Override
    public void run() {
        RingBridgePlugin plugin = this.owner;
        int generation = this.generation;
        byte[] rawPacket = this.rawPacket;
        String receivedAt = this.receivedAt;
        String source = this.source;
        ZoneTimeline timeline = this.timeline;
        long timestamp = this.timestamp;

        Pair[] pairs = new Pair[2];
        // Flag 2 is Base64.NO_WRAP, so the encoded packet is a single line with no trailing
        // newline.
        pairs[0] = new Pair(
                "base64",
                Base64.encodeToString(rawPacket, Base64.NO_WRAP)
        );
        pairs[1] = new Pair(
                "received_at",
                receivedAt
        );

        boolean ready =
                plugin.emitRawPayload(generation, "ble_packet", MapsKt.mapOf(pairs));

        // A false result stops here: the packet is not parsed or delivered, and no device info is
        // emitted.
        if (!ready) {
            return;
        }

        try {
            ArrayList samples =
                    RingParser.parsePacket(rawPacket, source, timeline, timestamp, System.currentTimeMillis());
            List toDeliver = samples;

            // The steps check below applies only when parsing yields exactly one sample; zero or
            // several samples are delivered as parsed.
            Map sample = (Map) ((samples.size() == 1)
                    ? samples.get(0)
                    : null);

            if (sample != null) {
                Object metric = sample.get("metric");
                boolean isSteps = Intrinsics.areEqual(
                        metric,
                        "steps"
                );

                if (isSteps) {

                    Object metaObj = sample.get("metadata");
                    Map metadata;
                    if (metaObj instanceof Map) {
                        metadata = (Map) metaObj;
                    } else {
                        metadata = null;
                    }

                    boolean hasSdkType = false;

                    if (metadata != null) {

                        hasSdkType = Intrinsics.areEqual(metadata.get("sdk_data_type"), Integer.valueOf(24));
                    }

                    if (hasSdkType) {

                        Object sourceId = sample.get("source_id");

                        // If the source_id matches plugin.lastLiveStepsSourceId, an empty list
                        // is delivered instead of the parsed list. Otherwise the new source_id is
                        // stored, so the first packet from each new source is always delivered as
                        // parsed.
                        if (Intrinsics.areEqual(sourceId, plugin.lastLiveStepsSourceId)) {
                            toDeliver = CollectionsKt.emptyList();
                        } else {
                            plugin.lastLiveStepsSourceId = sourceId;
                        }
                    }
                }
            }

            // The session id is null when no ClockSyncSession comes with the packet.
            plugin.emitRecords(
                    generation,
                    toDeliver,
                    closed,
                    readItem,
                    sessionState == null ? null : sessionState.sessionId
            );
            Map vendorInfo;
            // Vendor info is read only from packets of 16 bytes or more; null or shorter packets
            // give an empty map and no emitDeviceInfo call.
            if (rawPacket != null && rawPacket.length >= 16) {

                int v = rawPacket[0] & 0xFF;

                if (v == 19) {

                    int battery = rawPacket[1] & 0xFF;

                    // Bytes are read unsigned, so the lower bound always holds. A second byte of
                    // 0xC8 = 200 fails the upper bound and gives an empty map instead of a battery
                    // entry.
                    if (battery >= 0 && battery <= 100) {

                        vendorInfo = Collections.singletonMap("battery", battery);

                    } else {

                        vendorInfo = Collections.EMPTY_MAP;

                    }

                } else if (v == 39) {

                    StringBuilder builder = new StringBuilder();

                    // Bytes 1 to 4 are appended as two-digit lowercase hex before going to
                    // HexParser.parseVersion. For example, 1, 2, 10, 255 become "01020aff".
                    for (int i = 1; i <= 4; i++) {
                        builder.append(String.format("%02x", rawPacket[i] & 0xFF));
                    }

                    vendorInfo = HexParser.parseVersion(builder.toString());

                } else {
                    vendorInfo = Collections.EMPTY_MAP;
                }

            } else {
                vendorInfo = Collections.EMPTY_MAP;
            }

            if (!vendorInfo.isEmpty()) {
                plugin.emitDeviceInfo(generation, vendorInfo, timestamp);
            }
        } catch (Exception unused) {
            // Marking the session cancelled makes MarkPersistTask skip saving a snapshot for it.
            // The raw packet was already handed to emitRawPayload before parsing began.
            if (sessionState != null) {
                sessionState.cancelled = true;
            }
            plugin.sendError(
                    "SDK_PARSE_FAILED",
                    "指环数据未能解析，原始数据已保存。"
            );
        }
    }

}
