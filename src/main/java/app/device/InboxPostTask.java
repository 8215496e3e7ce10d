/*
 * Runnable that stores one practice payload for a user in the plugin inbox twice. The first row is
 * raw with kind practice. The second row has the payload's own type, with vendor and
 * deviceIdentifier added, and whatever that insert returns is emitted. Nothing happens if
 * owner.generation changed since ownerInst was captured or the user no longer matches.
 */
package app.device;

import java.util.Map;

public final class InboxPostTask implements Runnable {
    public final int ownerInst;
    public final String userId;
    public final String fc;
    public final String tc;
    public final Object payload;
    public final RingPlugin owner;
    /**
     * Argument order puts b into tc, used as vendor, and c into fc, used as deviceIdentifier.
     */
    public InboxPostTask(int i, RingPlugin o, String a, String b, String c, Map val) {
        ownerInst = i; owner = o; userId = a; tc = b; fc = c; payload = val; }
    @Override public final void run() {
        int ownerInst2 = ownerInst;
        RingPlugin owner2 = owner;
        String userId2 = userId; String f = fc; String t = tc; Object payload2 = payload;
        if (ownerInst2 != owner2.generation || !d7.h_2.a(userId2, owner2.userId)) return;
        try {
            owner2.inbox.insertInboxRow(userId2, "raw", t6.r_2.Y(
                    new s6.c_2("type", "raw"), new s6.c_2("vendor", t), new s6.c_2("deviceIdentifier", f),
                    new s6.c_2("kind", "practice"), new s6.c_2("payload", payload2)));
            // payload must be a Map whose type entry is a String; anything else throws
            // ClassCastException, caught below as a storage error after the raw row was already
            // inserted.
            owner2.emit(owner2.inbox.insertInboxRow(userId2,
                    (String) ((Map) payload2).get("type"),
                    t6.r_2.a0((Map) payload2, t6.r_2.Y(
                            new s6.c_2("vendor", t), new s6.c_2("deviceIdentifier", f)))));
        } catch (Exception e) { owner2.reportStorageError(); }
    }
}
