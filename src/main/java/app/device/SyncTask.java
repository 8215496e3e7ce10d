/*
 * Runnable scheduled during a ring sync for the DeviceProtocol session it was created with. Tag 0
 * checks whether a follow-up sync request is due, then either queues it or fails the sync. Any
 * other tag fails the sync with SYNC_TIMEOUT once syncClock reports the spacing elapsed. Both
 * return early if the plugin generation changed, another session replaced this one, or the session
 * stopped syncing.
 */
package app.device;

import app.protocol.InboundRoute;

public final class SyncTask implements Runnable {
    public final int ownerInst;
    public final RingPlugin owner;
    public final DeviceProtocol session;
    /**
     * Spacing in milliseconds handed to syncClock.isDue.
     */
    public final long timeout;
    public final int tag;
    public SyncTask(int i, RingPlugin o, DeviceProtocol s, long t, int kind) {
        ownerInst = i; owner = o; session = s; timeout = t; tag = kind; }
    @Override public final void run() { switch (tag) {
    case 0: {
        int ownerInst2 = ownerInst;
        RingPlugin handler = owner;
        DeviceProtocol syncSession = session;
        long spacingMs = timeout;
        if (ownerInst2 != handler.generation || handler.syncSession != syncSession
                || !syncSession.syncing) return;
        // When not yet due, the task returns without queuing anything.
        if (!handler.syncClock.isDue(spacingMs)) return;
        long now = System.currentTimeMillis();
        // Asks again once at least 50 records arrived; more than 1000 rounds fails the sync.
        byte[] retry = null;
        // A follow-up is built only when InboundRoute.classify gives nonzero for the current
        // command, that command is not 81, and recordTotal has reached 50; with 49 records it
        // waits for a later run.
        if (syncSession.syncing && InboundRoute.classify(syncSession.currentCommand()) != 0
                && syncSession.currentCommand() != 81
                && syncSession.recordTotal >= 50) {
            // lastIndex counts rounds; the round that takes it to 1001 marks the session failed
            // instead of building a command.
            syncSession.lastIndex++;
            if (syncSession.lastIndex > 1000) syncSession.fail("SYNC_INCOMPLETE");
            else { syncSession.recordTotal = 0;
                retry = syncSession.buildSyncCommand(now, true); } }
        // error is read even when no retry was attempted, so any error already on the session also
        // fails the sync here.
        String fail = syncSession.error;
        if (fail != null) handler.failSync(fail);
        else if (retry != null) handler.queueSyncPacket(retry);
        return;
    }

    default: {
    int ownerInst2 = ownerInst;
        RingPlugin handler = owner;
        DeviceProtocol syncSession = session;
        long spacingMs = timeout;
        if (ownerInst2 != handler.generation || handler.syncSession != syncSession
                || !syncSession.syncing) return;
        // If the spacing has not elapsed, this branch does nothing.
        if (handler.syncClock.isDue(spacingMs)) handler.failSync("SYNC_TIMEOUT");
    }  }
     }
}
