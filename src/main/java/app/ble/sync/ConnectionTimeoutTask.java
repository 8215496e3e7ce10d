/*
 * Guards three plugin phases against timeout, chosen by action code: connecting, scanning and a
 * clock-sync transfer. Each run first confirms that the session generation and the phase's clock
 * token still match the values captured at scheduling, so a superseded timeout does nothing. The
 * target field holds the String user id for the first two actions and a ClockSyncSession
 * for the third.
 */
package app.ble.sync;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import protocol.RingParser;

public final class ConnectionTimeoutTask implements Runnable {
    public final int action;
    public final int generation;
    public final RingBridgePlugin plugin;
    public final Object target;
    public final long deadline;

    public ConnectionTimeoutTask(int id, RingBridgePlugin owner, Object source, long attemptId, int i) {
        this.action = i;
        this.generation = id;
        this.plugin = owner;
        this.target = source;
        this.deadline = attemptId;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                int generation = this.generation;
                RingBridgePlugin ringBridgePlugin = this.plugin;
                String userId = (String) this.target;
                long deadline = this.deadline;
                // Action 0 fires only while a connected device id is set and the target equals
                // userId. It emits an error event with code CONNECTION_TIMEOUT and a user-facing
                // message, then disconnects.
                if (generation == ringBridgePlugin.sessionGeneration && userId != null && userId.equals(ringBridgePlugin.userId) && ringBridgePlugin.connectedDeviceId != null && ringBridgePlugin.pollClock.isCurrent(deadline)) {
                    ringBridgePlugin.sendEvent(MapsKt.mapOf(new Pair("type", "error"), new Pair("code", "CONNECTION_TIMEOUT"),
                            new Pair("message", "\u8fde\u63a5\u6307\u73af\u8d85\u65f6\uff0c\u8bf7\u786e\u8ba4\u6307\u73af\u5728\u9644\u8fd1\u5e76\u6709\u7535\u540e\u91cd\u8bd5\u3002")));
                    ringBridgePlugin.disconnect();
                    return;
                }
                return;
            case 1:
                int generation2 = this.generation;
                RingBridgePlugin ringBridgePlugin2 = this.plugin;
                String userId2 = (String) this.target;
                long deadline2 = this.deadline;
                // Action 1 uses null-tolerant equality, so a null target still matches a null
                // userId. It stops the scan with reason timeout.
                if (generation2 == ringBridgePlugin2.sessionGeneration && Intrinsics.areEqual(userId2, ringBridgePlugin2.userId) && ringBridgePlugin2.scanClock.isCurrent(deadline2)) {
                    ringBridgePlugin2.stopScan("timeout");
                    return;
                }
                return;
            default:
                int generation3 = this.generation;
                RingBridgePlugin ringBridgePlugin3 = this.plugin;
                ClockSyncSession clockSyncSession = (ClockSyncSession) this.target;
                long deadline3 = this.deadline;
                // The sync guard requires that this exact session object is still the plugin's
                // syncSession and still active.
                if (generation3 == ringBridgePlugin3.sessionGeneration && ringBridgePlugin3.syncSession == clockSyncSession && clockSyncSession.active && ringBridgePlugin3.syncClock.isCurrent(deadline3)) {
                    long currentTimeMillis = System.currentTimeMillis();
                    byte[] request = null;
                    boolean active = clockSyncSession.active;
                    if (active) {
                        // A stalled record transfer is asked to continue, up to a retry limit
                        if (RingParser.historyCountFor(clockSyncSession.currentCommand()) != 0 && clockSyncSession.currentCommand() != 81 && clockSyncSession.pendingCount >= 50) {
                            // Only record-bearing commands other than 81 qualify, and only after
                            // 50 or more records have arrived since the last request. Retries
                            // count from 0 after each step, so the 1001st nudge fails the session.
                            int retries = clockSyncSession.retries + 1;
                            clockSyncSession.retries = retries;
                            if (retries > 1000) {
                                clockSyncSession.fail("SYNC_INCOMPLETE");
                            } else {
                                clockSyncSession.pendingCount = 0;
                                // Passing true builds a continuation request that keeps the
                                // existing resume prefix and window. Resetting pendingCount means
                                // the next nudge needs another 50 records.
                                request = clockSyncSession.buildRequest(currentTimeMillis, true);
                            }
                        }
                    }
                    String errorReason = clockSyncSession.errorReason;
                    // A failure takes priority over sending. Otherwise any built request is handed
                    // to feedReceivedPacket.
                    if (errorReason != null) {
                        ringBridgePlugin3.abortSync(errorReason);
                        return;
                    } else if (request != null) {
                        ringBridgePlugin3.feedReceivedPacket(request);
                        return;
                    } else {
                        return;
                    }
                }
                return;
        }
    }
}
