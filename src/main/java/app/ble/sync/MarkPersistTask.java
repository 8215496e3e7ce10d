/*
 * Runnable with two kinds. Kind 0 reposts a kind-1 copy to plugin.mainHandler. Kind 1 checks
 * that the GATT and ClockSyncSession are still current and finished, and builds a HexCodec
 * snapshot from the session's time bytes, timings and patterns. It writes the snapshot as one
 * delimited string to the cusa_ring_x3_marks preferences, then emits the "completed" sync state.
 */
package app.ble.sync;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.List;
import java.util.Map;

public final class MarkPersistTask implements Runnable {
    public final int kind;
    public final Object owner;

    public final int generation;

    public final Object gatt;

    public final Object sessionState;

    public final Object markKey;

    public MarkPersistTask(RingBridgePlugin plugin, int generation, BluetoothGatt gatt, ClockSyncSession session,
                           String markKey, int kind) {
        this.kind = kind;
        this.owner = plugin;
        this.generation = generation;
        this.gatt = gatt;
        this.sessionState = session;
        this.markKey = markKey;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                RingBridgePlugin plugin = (RingBridgePlugin) this.owner;
                int generation = this.generation;
                BluetoothGatt gatt = (BluetoothGatt) this.gatt;
                ClockSyncSession session = (ClockSyncSession) this.sessionState;
                String nonce = (String) this.markKey;
                Handler handler = plugin.mainHandler;
                int newKind = 1;
                handler.post(new MarkPersistTask(plugin, generation, gatt, session, nonce, newKind));
            }
            case 1 -> {
                RingBridgePlugin plugin = (RingBridgePlugin) this.owner;
                int generation = this.generation;
                BluetoothGatt gatt = (BluetoothGatt) this.gatt;
                ClockSyncSession session = (ClockSyncSession) this.sessionState;
                String nonce = (String) this.markKey;
                // Each of the three early returns leaves the preferences untouched and emits no
                // sync state: a stale GATT, a replaced syncSession, or a session that has not
                // finished.
                boolean shouldContinue = plugin.isCurrentX3Gatt(gatt, generation);
                if (!shouldContinue) {
                    return;
                }
                shouldContinue = plugin.syncSession == session;
                if (!shouldContinue) {
                    return;
                }
                if (!session.finished) {
                    return;
                }
                // Without a connected user the snapshot is skipped entirely, but the "completed"
                // state below is still emitted.
                String user = plugin.connectedUserId;

                if (user != null) {
                    HexCodec snapshot = null;
                    Long deviceRef = null;

                    if (session.finished) {
                        // A cancelled session, missing currentTimeBytes, or bytes that
                        // parseBcdDate rejects with null all leave snapshot null, so nothing is
                        // saved.
                        if (session.cancelled) {
                            snapshot = null;
                        } else {

                            byte[] bytes = session.currentTimeBytes;

                            if (bytes == null) {
                                snapshot = null;
                            } else {

                                deviceRef = ClockSyncSession.parseBcdDate(bytes);

                                if (deviceRef == null) {
                                    snapshot = null;
                                } else {

                                    snapshot = new HexCodec();

                                    snapshot.localRefTime = (long) session.baseTimeMillis;
                                    snapshot.deviceRefTime = deviceRef;

                                    int errors = session.readCount;

                                    // sentTime falls back to baseTimeMillis unless there were sync
                                    // errors and a reference HexCodec exists; in that case the
                                    // reference's sentTime is reused.
                                    if (errors != 0) {

                                        HexCodec ref = session.reference;

                                        if (ref == null) {
                                            snapshot.sentTime = session.baseTimeMillis;
                                        } else {
                                            snapshot.sentTime = ref.sentTime;
                                        }

                                    } else {

                                        snapshot.sentTime = session.baseTimeMillis;
                                    }

                                    snapshot.recordsByType.putAll((Map) session.patternsByCommand);

                                    // keep only the last 8 candidate records
                                    int start = Math.max(0, session.candidates.size() - 8);
                                    int end = session.candidates.size();

                                    // For example, 10 candidates give start 2 and keep indices 2
                                    // to 9, while 5 candidates give start 0 and keep all five.
                                    // addAll copies the elements out of the subList view.
                                    List<byte[][]> slice = session.candidates.subList(start, end);
                                    snapshot.recordList.addAll(slice);
                                }
                            }
                        }
                    }

                    if (snapshot != null) {
                        Context context = plugin.context;

                        SharedPreferences prefs =
                                context.getSharedPreferences("cusa_ring_x3_marks", 0);

                        SharedPreferences.Editor editor = prefs.edit();

                        StringBuilder value = new StringBuilder();

                        // Marks are keyed per connected user and per markKey, so writing the same
                        // pair again replaces the earlier value.
                        String key = user + "|" + nonce;

                        List<byte[][]> records = snapshot.recordList;

                        // The stored layout is 1|local|device|sent|records|patterns. Records are
                        // hex pairs written as a-b,c-d, and patterns are groups such as
                        // t:h1.h2;u:h3, separated by ';'.
                        value.append("1|");
                        value.append(snapshot.localRefTime);
                        value.append('|');
                        value.append(snapshot.deviceRefTime);
                        value.append('|');
                        value.append(snapshot.sentTime);
                        value.append('|');

                        for (int i = 0; i < records.size(); i++) {

                            String prefix = (i == 0) ? "" : ",";

                            value.append(prefix);
                            // Only the first two arrays of each candidate record are written; any
                            // further entries in the byte[][] are left out.
                            value.append(HexCodec.bytesToHex(records.get(i)[0]));
                            value.append('-');
                            value.append(HexCodec.bytesToHex(records.get(i)[1]));
                        }

                        value.append('|');

                        int[] commands = ClockSyncSession.COMMAND_PLAN;

                        boolean firstGroup = true;

                        // Groups follow the order of the first 16 entries of
                        // ClockSyncSession.COMMAND_PLAN, which must therefore have at least 16
                        // entries. A type with no map entry or an empty array is skipped and does
                        // not use up the leading-separator slot.
                        for (int i = 0; i < 16; ++i) {

                            int type = commands[i];
                            byte[][] patterns = (byte[][]) snapshot.recordsByType.get(type);

                            if (patterns != null) {

                                if (patterns.length != 0) {

                                    String sep = firstGroup ? "" : ";";

                                    value.append(sep);
                                    value.append(type);
                                    value.append(':');

                                    for (int j = 0; j < patterns.length; j++) {

                                        byte[] p = patterns[j];

                                        String k = (j == 0) ? "" : ".";

                                        value.append(k);
                                        value.append(HexCodec.bytesToHex(p));
                                    }
                                    firstGroup = false;

                                }
                            }
                        }

                        // apply() writes asynchronously and returns nothing, so a failed write is
                        // not reported here.
                        editor.putString(key, value.toString())
                                .apply();
                    }
                }
                // This is reached whenever the current-session and finished checks pass, whether
                // or not a snapshot was saved.
                plugin.emitSyncState("completed", null);
            }
        }
    }
}
