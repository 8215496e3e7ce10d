/*
 * Runnables posted to the main thread that act on RingBridgePlugin only if the session that
 * created them is still current. With kind 0, the task forwards a prepared event map, with userId
 * added, to eventSink. With any other kind, it applies an SDK connection state change. State 1
 * finishes pairing through the BluetoothHelper passed as payload, state 2 reports connecting, and
 * state 0 tears down measurement and sync state and reports a disconnect.
 */
package app.ble.sync;

import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.Map;

public final class ConnectionStateTask implements Runnable {
    public final Object payload;
    public final int kind;
    public final int sessionId;
    public final RingBridgePlugin session;
    /**
     * Overloaded by kind: for kind 0 it is the user id checked against the session, otherwise the
     * Integer connection state.
     */
    public final Object userId;

    public ConnectionStateTask(int sessionId, RingBridgePlugin session, Object obj, Object obj2, int kind) {
        this.kind = kind;
        this.sessionId = sessionId;
        this.session = session;
        this.userId = obj;
        this.payload = obj2;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Stale events are dropped silently when the generation or user has changed or no
                // sink is attached.
                if (this.sessionId == this.session.sessionGeneration && Intrinsics.areEqual(this.userId, this.session.userId) && this.session.eventSink != null) {
                    this.session.eventSink.success(MapsKt.plus((Map) this.payload, Collections.singletonMap("userId", this.userId)));
                    break;
                }
                break;
            default:
                // Requiring a connected device keeps the connection events below from ever
                // carrying a null id.
                if (this.sessionId == this.session.sessionGeneration && this.session.connectedDeviceId != null && Intrinsics.areEqual(this.session.connectedUserId, this.session.userId)) {
                    // connection state: 0 disconnected, 1 paired, 2 connecting
                    Integer num = (Integer) this.userId;
                    if (num != null && num.intValue() == 1) {
                        ((BluetoothHelper) this.payload).devicePairFinish(1);
                    }
                    if (num != null && num.intValue() == 2) {
                        // Both the connecting and the disconnected paths clear connected and
                        // schedule a poll, so polling resumes until the link is back.
                        this.session.connected = false;
                        this.session.schedulePoll();
                        this.session.sendEvent(MapsKt.mapOf(new Pair("type", "connection"), new Pair("state", "connecting"), new Pair("id", this.session.connectedDeviceId), new Pair("vendor", "sr")));
                    }
                    if (num != null && num.intValue() == 0) {
                        this.session.connected = false;
                        this.session.metricSupport = MapsKt.emptyMap();
                        // A measurement in progress is ended as failed before the sync state is
                        // stopped, so listeners see the cancellation first.
                        if (this.session.activeMetric != null) {
                            this.session.endMeasurement("failed", "MEASUREMENT_CANCELLED");
                        }
                        this.session.emitSyncState("stopped", "disconnected");
                        this.session.schedulePoll();
                        this.session.sendEvent(MapsKt.mapOf(new Pair("type", "connection"), new Pair("state", "disconnected"), new Pair("id", this.session.connectedDeviceId), new Pair("vendor", "sr")));
                        break;
                    }
                }
                break;
        }
    }
}
