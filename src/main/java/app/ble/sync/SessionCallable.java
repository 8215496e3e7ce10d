/*
 * Wraps a delegate so that it runs only while the ring session that created it is still current.
 * The check compares the captured generation and user id with the plugin's current ones. A null
 * user id always counts as changed. On a mismatch the callback gets "CANCELLED" with "Ring session
 * changed" and the delegate never runs. Otherwise the delegate runs, then callback.success(null) is
 * called, and any Exception it throws is passed to RingBridgePlugin.reportError.
 */
package app.ble.sync;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import reply.ResultCallback;

public final class SessionCallable implements Function0 {
    public final int sessionId;

    public final RingBridgePlugin session;

    public final String userId;

    public final ResultCallback callback;

    public final Function0 delegate;

    public SessionCallable(int i, RingBridgePlugin ringBridgePlugin, String str, ResultCallback resultCallback, Function0 task) {
        this.sessionId = i;
        this.session = ringBridgePlugin;
        this.userId = str;
        this.callback = resultCallback;
        this.delegate = task;
    }

    @Override
    public final Object invoke() {
        int i = this.sessionId;
        RingBridgePlugin ringBridgePlugin = this.session;
        String str = this.userId;
        ResultCallback resultCallback = this.callback;
        Function0 task = this.delegate;
        if (i != ringBridgePlugin.sessionGeneration || str == null || !str.equals(ringBridgePlugin.userId)) {
            resultCallback.error("CANCELLED", null, "Ring session changed");
        } else {
            try {
                task.invoke();
                resultCallback.success(null);
            } catch (Exception e2) {
                RingBridgePlugin.reportError(resultCallback, e2);
            }
        }
        return Unit.INSTANCE;
    }
}
