/*
 * Wraps a delegate so that it runs only while the ring session that created it is still current.
 * The check compares the captured generation and user id with the plugin's current ones. A null
 * user id always counts as changed. On a mismatch the callback gets "CANCELLED" with "Ring session
 * changed" and the delegate never runs. Otherwise the delegate runs, then callback.d(null) is
 * called, and any Exception it throws is passed to RingBridgePlugin.reportError.
 */
package app.ble.sync;

import c7.a_2;
import e6.l_2;
import s6.h_2;

public final class SessionCallable implements a_2 {
    public final int sessionId;

    public final RingBridgePlugin session;

    public final String userId;

    public final l_2 callback;

    public final a_2 delegate;

    public SessionCallable(int i, RingBridgePlugin ringBridgePlugin, String str, l_2 resultCallback, a_2 task) {
        this.sessionId = i;
        this.session = ringBridgePlugin;
        this.userId = str;
        this.callback = resultCallback;
        this.delegate = task;
    }

    @Override
    public final Object b() {
        int i = this.sessionId;
        RingBridgePlugin ringBridgePlugin = this.session;
        String str = this.userId;
        l_2 resultCallback = this.callback;
        a_2 task = this.delegate;
        if (i != ringBridgePlugin.sessionGeneration || str == null || !str.equals(ringBridgePlugin.userId)) {
            resultCallback.a("CANCELLED", null, "Ring session changed");
        } else {
            try {
                task.b();
                resultCallback.d(null);
            } catch (Exception e2) {
                RingBridgePlugin.reportError(resultCallback, e2);
            }
        }
        return h_2.a;
    }
}
