/*
 * Runnable that applies one deferred ring event to a RingPlugin, with tag choosing the branch. Tag
 * 0 merges a userId field into a data frame and passes it to the plugin's event sink. Any other
 * tag reacts to a connection state code that arrives with a BluetoothHelper. Each run first
 * compares the captured ownerInst with owner.generation and checks the user ids, so a task queued
 * before the plugin's session changed does nothing.
 */
package app.device;

import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

import java.util.Collections;
import java.util.Map;

public final class ConnectionStateTask implements Runnable {
    /**
     * Generation snapshot taken when the task was created, compared with owner.generation at run
     * time.
     */
    public final int ownerInst;
    public final RingPlugin owner;
    /**
     * Payloads whose types depend on tag: a userId String and frame Map for tag 0, a state Integer
     * and BluetoothHelper otherwise.
     */
    public final Object first;
    public final Object second;
    public final int tag;
    public ConnectionStateTask(int i, RingPlugin o, Object a, Object b, int t) {
        ownerInst = i; owner = o; first = a; second = b; tag = t; }
    @Override public final void run() { switch (tag) {
    case 0: {
        String userId = (String) this.first;
        Map frame = (Map) this.second;
        if (ownerInst != owner.generation || !d7.h_2.a(userId, owner.userId)) return;
        // With no sink set, the frame is dropped without error.
        f6.g_2 sink = owner.eventSink; if (sink == null) return;
        Map userField = Collections.singletonMap("userId", userId);
        sink.b(t6.r_2.a0(frame, userField));
        return;
    }

    default: {
        Integer state = (Integer) this.first;
        BluetoothHelper helper = (BluetoothHelper) this.second;
        // Connection events also need a known deviceId and d7.h_2.a to accept connectedUserId
        // against userId.
        if (ownerInst != owner.generation || owner.deviceId == null
                || !d7.h_2.a(owner.connectedUserId, owner.userId)) return;
        // State 1 only calls devicePairFinish on the helper; it emits nothing and leaves connected
        // untouched.
        if (state != null && state == 1) {
            helper.devicePairFinish(1);
        }
        if (state != null && state == 2) { owner.connected = false;
            owner.scheduleAckTimeout();
            owner.emit(t6.r_2.Y(new s6.c_2("type", "connection"),
                    new s6.c_2("state", "connecting"), new s6.c_2("id", owner.deviceId),
                    new s6.c_2("vendor", "sr"))); }
        // State 0 resets metricSupport, ends any running measurement as failed with
        // MEASUREMENT_CANCELLED and reports sync stopped, all before the disconnected event; codes
        // other than 0, 1, 2 or null match none of the checks and do nothing.
        if (state != null && state == 0) { owner.connected = false;
            owner.metricSupport = t6.p_2.a;
            if (owner.metric != null)
                owner.finishMeasurement("failed", "MEASUREMENT_CANCELLED");
            owner.emitSyncState("stopped", "disconnected");
            owner.scheduleAckTimeout();
            owner.emit(t6.r_2.Y(new s6.c_2("type", "connection"),
                    new s6.c_2("state", "disconnected"), new s6.c_2("id", owner.deviceId),
                    new s6.c_2("vendor", "sr"))); }
    }  }
     }
}
