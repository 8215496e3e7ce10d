/*
 * Runnable that reports a received X3 history packet as a "history_packet" event. Kind 0 only
 * reposts a kind-1 copy of itself, with the same fields, to plugin.mainHandler. Kind 1 drops the
 * report unless the GATT is still the current X3 connection for the stored generation and the
 * session is still plugin.syncSession. Otherwise it sends the event with vendor x3 and the session
 * id.
 */
package app.ble.sync;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class HistoryPacketTask implements Runnable {
    public final int kind;
    public final RingBridgePlugin owner;

    public final int generation;

    public final BluetoothGatt gatt;

    public final ClockSyncSession sessionState;

    public final int readUnits;

    public final boolean closed;
    public final String deviceId;

    public final Integer readItem;

    public HistoryPacketTask(RingBridgePlugin parser,
                             int generation, BluetoothGatt gatt,
                             ClockSyncSession session, int recordCount,
                             boolean closed, String address, Integer readItem,
                             int type) {
        this.kind = type;
        this.owner = parser;
        this.generation = generation;
        this.gatt = gatt;
        this.sessionState = session;
        this.readUnits = recordCount;
        this.closed = closed;
        this.deviceId = address;
        this.readItem = readItem;
    }

    @Override
    public void run() {
        switch (kind) {
            // Kind 0 makes no checks itself; the validity tests run only when the reposted copy
            // executes, against the plugin state at that later time.
            case 0 -> {
                RingBridgePlugin plugin = this.owner;
                int generation = this.generation;
                BluetoothGatt gatt = this.gatt;
                ClockSyncSession session = this.sessionState;
                int recordCount = this.readUnits;
                boolean closed = this.closed;
                String address = this.deviceId;
                Integer readItem = this.readItem;
                Handler handler = plugin.mainHandler;
                handler.post(
                        new HistoryPacketTask(
                                plugin,
                                generation,
                                gatt,
                                session,
                                recordCount,
                                closed,
                                address,
                                readItem,
                                1
                        )
                );
            }
            default -> {
                RingBridgePlugin plugin = this.owner;
                int generation = this.generation;
                BluetoothGatt gatt = this.gatt;
                ClockSyncSession session = this.sessionState;
                int recordCount = this.readUnits;
                boolean closed = this.closed;
                String address = this.deviceId;
                Integer readItem = this.readItem;
                // If the connection was torn down or replaced between posting and running,
                // isCurrentX3Gatt fails and the stale packet is dropped without an event.
                boolean isCurrent = plugin.isCurrentX3Gatt(gatt, generation);
                if (!isCurrent) {
                    return;
                }
                // This is a reference comparison, so a packet tied to an earlier ClockSyncSession
                // is dropped even while a newer session is running.
                boolean isCurrentSession = plugin.syncSession == session;
                if (!isCurrentSession) {
                    return;
                }

                // The event keys come from the fields as stored: readUnits from the record count,
                // closed from the closed flag, deviceIdentifier from the address, and readItem from
                // the boxed Integer.
                Map params = MapsKt.mapOf(
                        new Pair(
                                "type",
                                "history_packet"
                        ),
                        new Pair(
                                "readUnits",
                                recordCount
                        ),
                        new Pair(
                                "closed",
                                closed
                        ),
                        new Pair(
                                "vendor",
                                "x3"
                        ),
                        new Pair(
                                "deviceIdentifier",
                                address
                        ),
                        new Pair(
                                "readSession",
                                session.sessionId
                        ),
                        new Pair(
                                "readItem",
                                readItem
                        )
                );

                plugin.sendEvent(params);
            }
        }
    }
}
