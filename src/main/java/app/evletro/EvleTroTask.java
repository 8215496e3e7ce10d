/*
 * Deferred callback that performs one of several actions, chosen by kind, using the target,
 * payload and arg fixed at construction. Every kind except 0 and 1 acts on a RingBridgePlugin.
 * Kinds 2, 3, 4 and the default case first compare arg with a live value on the plugin or session,
 * such as connectionToken, a session's attempt or the current GATT. A task queued for an earlier
 * connection or attempt therefore does nothing when it runs. Checks that pass update plugin state,
 * emit event maps through plugin.emit or call into the plugin.
 */
package app.evletro;

import android.bluetooth.BluetoothGatt;

import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

import lang.Objects;

import app.ble.sync.RingBridgePlugin;
import app.ble.sync.RingSession;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import mediautil.ListenerEntry;
import mediautil.ListenerEvent;

import no.nordicsemi.android.dfu.DfuServiceController;

import pairs.KeyValue;
import maps.MapBuilder;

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
            case 0:
                ((MessageHandler) ((MessageInbox) target).handler).deliver(arg, payload);
                return;
            case 1:
                {
                    CopyOnWriteArraySet<ListenerEntry> entries = (CopyOnWriteArraySet<ListenerEntry>) target;
                    ListenerEvent event = (ListenerEvent) payload;
                    for (ListenerEntry entry : entries) {
                        // Released entries are skipped. The set is copy-on-write, so entries
                        // released during the loop may still be visited.
                        if (!entry.released) {
                            // An arg of -1 means no flag is added, but the entry is still marked
                            // notified and the event applied.
                            if (arg != -1) {
                                entry.flags.add(arg);
                            }
                            entry.notified = true;
                            event.apply(entry.listener);
                        }
                    }
                    return;
                }
            case 2:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    BluetoothHelper helper = (BluetoothHelper) payload;
                    // Example: the plugin's connectionToken moves from 7 to 8 on reconnect, so a
                    // task built with arg 7 fails this check and leaves state untouched.
                    if (arg == plugin.connectionToken
                            && plugin.deviceId != null
                            && Objects.areEqual(plugin.activeTarget, plugin.requestedTarget)) {
                        plugin.connected = true;
                        // Connection is confirmed, so the watchdog is cancelled before the
                        // connected event is emitted and the session starts.
                        plugin.connectWatchdog.cancel();
                        KeyValue[] fields = new KeyValue[5];
                        fields[0] = new KeyValue("type", "connection");
                        fields[1] = new KeyValue("state", "connected");
                        String deviceId = plugin.deviceId;
                        fields[2] = new KeyValue("id", deviceId);
                        fields[3] = new KeyValue("vendor", "sr");
                        String address = plugin.address;
                        fields[4] = new KeyValue("address", address);
                        plugin.emit(MapBuilder.mapOf(fields));
                        // Status is reported after the connected event and before startSession, so
                        // listeners see the connection first.
                        plugin.reportStatus("requested", null);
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
                    if (plugin.currentSession == session
                            && session.state.equals("uploading")
                            && session.attempt == arg) {
                        DfuServiceController controller = session.controller;
                        if (controller != null) {
                            // The controller may be null, and the session is finished as failed
                            // either way.
                            controller.abort();
                        }
                        plugin.finishSession(session, "failed", "DFU_FAILED");
                    }
                    return;
                }
            case 4:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    if (arg == plugin.connectionToken
                            && Objects.areEqual(plugin.vendor, "sr")
                            && Objects.areEqual(plugin.activeTarget, plugin.requestedTarget)
                            && !Objects.areEqual(plugin.capabilities, payload)) {
                        plugin.capabilities = payload;
                        plugin.emit(MapBuilder.mapOf(new KeyValue("type", "capabilities"), new KeyValue("vendor", "sr")));
                    }
                    return;
                }
            case 5:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    String state = (String) payload;
                    Set registered = RingBridgePlugin.REGISTERED;
                    Map map = Collections.singletonMap("state", state);
                    // Sends the state under arg through plugin.dispatch, with no token check.
                    plugin.dispatch(arg, "wearer_sync", map);
                    return;
                }
            default:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) target;
                    BluetoothGatt gatt = (BluetoothGatt) payload;
                    Set registered = RingBridgePlugin.REGISTERED;
                    // Services are discovered only if the plugin still treats this GATT and arg as
                    // current.
                    if (plugin.isCurrentGatt(gatt, arg)) {
                        gatt.discoverServices();
                    }
                    return;
                }
        }
    }
}
