/*
 * Deferred plugin work chosen by kind. Kind 7 runs on the executor after the work queued before
 * it, then answers its ResultCallback on the main thread (reposted as kind 8). Kind 6 is the
 * firmware-entry follow-up posted 1.5 seconds after the enter-bootloader command: if the session
 * is still the plugin's DFU target and still "entering", the ring has not answered, so the link is
 * dropped and the bootloader is searched for.
 */
package runners;

import app.ble.sync.RingBridgePlugin;
import app.ble.sync.RingSession;

import reply.ResultCallback;

public final class HandlerTask implements Runnable {
    public final int kind;
    public final RingBridgePlugin plugin;
    public final Object payload;

    public HandlerTask(int kind, RingBridgePlugin plugin, Object payload) {
        this.kind = kind;
        this.plugin = plugin;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                RingSession session = (RingSession) payload;
                if (plugin.dfuTarget == session && session.state.equals("entering")) {
                    plugin.disconnect();
                    plugin.scanForDfuTarget(session);
                }
                return;
            }
            case 7:
                plugin.mainHandler.post(new HandlerTask(8, plugin, payload));
                return;
            default:
                ((ResultCallback) payload).success(null);
                return;
        }
    }
}
