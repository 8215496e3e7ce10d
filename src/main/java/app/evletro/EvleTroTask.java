/*
 * Deferred callback that performs one of several actions, chosen by kind, using the target,
 * payload and arg fixed at construction. Every kind acts on a RingBridgePlugin.
 * Kinds 2, 3, 4 and the default case first compare arg with a live value on the plugin or session,
 * such as sessionGeneration, a session's uploadTicks or the current GATT. A task queued for an earlier
 * connection or attempt therefore does nothing when it runs. Checks that pass update plugin state,
 * emit event maps through plugin.sendEvent or call into the plugin.
 */
package app.evletro;

import android.bluetooth.BluetoothGatt;

import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import app.ble.sync.RingBridgePlugin;
import app.ble.sync.RingSession;

import java.util.Collections;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuServiceController;

/** Deferred sync callback; {@code kind} selects which action {@link #run()} performs. */
public final class EvleTroTask implements Runnable {
    /**
     * Typed Object because each kind casts it differently; a target that does not match the kind
     * makes run throw ClassCastException.
     */
    public final Object target;
    public final Object payload;
    public final int kind;
    /**
     * Meaning depends on kind: a flag, a connection token, a session attempt or a dispatch id.
     */
    public final int arg;

    /**
     * Always builds a kind 3 task, so the caller passes the attempt number to be checked when it
     * runs.
     */
    public EvleTroTask(RingBridgePlugin target, RingSession payload, int arg) {
        super();
        this.kind = 3;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
    }

    public EvleTroTask(int arg, RingBridgePlugin target, Object payload, int kind) {
        super();
        this.kind = kind;
        this.arg = arg;
        this.target = target;
        this.payload = payload;
    }

    public EvleTroTask(int arg, Object target, Object payload, int kind) {
        super();
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Any kind above 5 falls to the default case and is treated as a GATT service-discovery
        // request.
        switch (kind) {
            case 2:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    BluetoothHelper helper = (BluetoothHelper) payload;
                    // Example: the plugin's sessionGeneration moves from 7 to 8 on reconnect, so a
                    // task built with arg 7 fails this check and leaves state untouched.
                    if (arg == plugin.sessionGeneration
                            && plugin.connectedDeviceId != null
                            && Intrinsics.areEqual(plugin.connectedUserId, plugin.userId)) {
                        plugin.connected = true;
                        // Connection is confirmed, so the watchdog is cancelled before the
                        // connected event is emitted and the session starts.
                        plugin.pollClock.reset();
                        Pair[] fields = new Pair[5];
                        fields[0] = new Pair("type", "connection");
                        fields[1] = new Pair("state", "connected");
                        String deviceId = plugin.connectedDeviceId;
                        fields[2] = new Pair("id", deviceId);
                        fields[3] = new Pair("vendor", "sr");
                        String address = plugin.pendingAddress;
                        fields[4] = new Pair("address", address);
                        plugin.sendEvent(MapsKt.mapOf(fields));
                        // Status is reported after the connected event and before startSession, so
                        // listeners see the connection first.
                        plugin.emitSyncState("requested", null);
                        plugin.startSession(helper);
                    }
                    return;
                }
            case 3:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    RingSession session = (RingSession) payload;
                    // All three must match. A task built for attempt 2 is ignored once the session
                    // moves to attempt 3 or leaves "uploading".
                    if (plugin.dfuTarget == session
                            && session.state.equals("uploading")
                            && session.uploadTicks == arg) {
                        DfuServiceController controller = session.dfuController;
                        if (controller != null) {
                            // The controller may be null, and the session is finished as failed
                            // either way.
                            controller.abort();
                        }
                        plugin.failDfu(session, "failed", "DFU_FAILED");
                    }
                    return;
                }
            case 4:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    if (arg == plugin.sessionGeneration
                            && Intrinsics.areEqual(plugin.vendor, "sr")
                            && Intrinsics.areEqual(plugin.connectedUserId, plugin.userId)
                            && !Intrinsics.areEqual(plugin.metricSupport, payload)) {
                        plugin.metricSupport = payload;
                        plugin.sendEvent(MapsKt.mapOf(new Pair("type", "capabilities"), new Pair("vendor", "sr")));
                    }
                    return;
                }
            case 5:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    String state = (String) payload;
                    Map map = Collections.singletonMap("state", state);
                    // Sends the state under arg through plugin.emitRawPayload, with no token check.
                    plugin.emitRawPayload(arg, "wearer_sync", map);
                    return;
                }
            default:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    BluetoothGatt gatt = (BluetoothGatt) payload;
                    // Services are discovered only if the plugin still treats this GATT and arg as
                    // current.
                    if (plugin.isCurrentX3Gatt(gatt, arg)) {
                        gatt.discoverServices();
                    }
                    return;
                }
        }
    }
}
