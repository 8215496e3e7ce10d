/*
 * Timer task for a clock sync exchange that acts only if its generation, its ClockSyncSession
 * object and its timestamp are all still current; a later timer or session makes it a no-op. A
 * timeout normally aborts the sync with SYNC_TIMEOUT. On a quick-step timeout while the current
 * command is 2, the timeout is instead recorded as a step: the status becomes "timeout", the
 * packet count increases, and the bytes from nextStep are fed back as a received packet.
 */
package app.ble.sync;

import app.evletro.EvleTroTask;

public final class SyncTimeoutTask implements Runnable {
    public final boolean quickStep;
    public final int sessionId;

    public final long timestamp;
    public final RingBridgePlugin session;
    public final ClockSyncSession state;

    public SyncTimeoutTask(int sessionId, RingBridgePlugin session, ClockSyncSession state, long timestamp, boolean quickStep) {
        this.sessionId = sessionId;
        this.session = session;
        this.state = state;
        this.timestamp = timestamp;
        this.quickStep = quickStep;
    }

    @Override
    public final void run() {
        byte[] bArr;
        int i = this.sessionId;
        RingBridgePlugin ringBridgePlugin = this.session;
        ClockSyncSession clockSyncSession = this.state;
        long j = this.timestamp;
        boolean quickStep = this.quickStep;
        if (i == ringBridgePlugin.sessionGeneration && ringBridgePlugin.syncSession == clockSyncSession && clockSyncSession.active) {
            // A timer superseded by a newer one (isCurrent false) returns without aborting.
            if (!ringBridgePlugin.syncClock.isCurrent(j)) {
                return;
            }
            if (!quickStep || clockSyncSession.currentCommand() != 2) {
                ringBridgePlugin.abortSync("SYNC_TIMEOUT");
                return;
            }
            long jCurrentTimeMillis = System.currentTimeMillis();
            if (clockSyncSession.active && clockSyncSession.currentCommand() == 2) {
                clockSyncSession.statusText = "timeout";
                clockSyncSession.packetCount++;
                bArr = clockSyncSession.nextStep(jCurrentTimeMillis);
            } else {
                bArr = null;
            }
            // Status is reported on the executor only when raw values exist and a user is
            // connected; the packet is fed back either way.
            if (clockSyncSession.rawValues != null && ringBridgePlugin.connectedUserId != null) {
                String str = clockSyncSession.statusText;
                if (str != null) {
                    ringBridgePlugin.executor.execute(new EvleTroTask(i, (Object) ringBridgePlugin, (Object) str, 5));
                }
            }
            if (bArr != null) {
                // Feeding the step bytes back through the normal receive path lets the session
                // advance exactly as if the device had replied.
                ringBridgePlugin.feedReceivedPacket(bArr);
            }
        }
    }
}
