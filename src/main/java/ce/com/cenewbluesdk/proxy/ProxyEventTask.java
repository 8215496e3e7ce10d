/*
 * Deferred callback whose run performs one of two actions chosen by kind, on a target cast to
 * the type that kind expects. SrCallbackIdentity builds kind 0 tasks to forward a Bluetooth
 * connection state while the Binder identity is cleared. The default kind disconnects a ring
 * bridge plugin. A target that does not match its kind makes run throw ClassCastException.
 */
package ce.com.cenewbluesdk.proxy;

import app.ble.sync.RingBridgePlugin;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

/** Deferred callback; {@code kind} selects which action {@link #run()} performs. */
public final class ProxyEventTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    /**
     * The argument order is value, then kind, then target.
     */
    public ProxyEventTask(final int n, final int kind, final Object target) {
        super();
        this.kind = kind;
        this.target = target;
        this.arg = n;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                SrCallbackIdentity.notifyConnectState((CEBlueToothBase.ConnectStateListener) this.target, this.arg);
                return;
            default:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) this.target;
                    // Disconnects the plugin only if no newer session has replaced the
                    // generation captured in arg.
                    if (plugin.sessionGeneration == this.arg) {
                        plugin.disconnect();
                    }
                    return;
                }
        }
    }

}
