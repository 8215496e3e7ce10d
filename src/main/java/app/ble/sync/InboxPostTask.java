/*
 * Stores a practice payload received from the device into the plugin's inbox and forwards the
 * stored result as an event. It is skipped when the generation or user has changed since the task
 * was created. A raw copy marked kind "practice" is stored first. The payload is then stored under
 * its own "type" with vendor and device id added, and that second store's result is what gets
 * sent.
 */
package app.ble.sync;

import app.device.InboxDatabase;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class InboxPostTask implements Runnable {

    public final int sessionId;

    public final RingBridgePlugin session;

    public final String userId;

    public final String vendor;

    public final String deviceIdentifier;

    public final Object payload;

    /**
     * The payload must carry a String "type" entry; without it run() stores only the raw copy and
     * then reports a storage error.
     */
    public InboxPostTask(int i, RingBridgePlugin ringBridgePlugin, String str, String str2, String str3, Map map) {
        this.sessionId = i;
        this.session = ringBridgePlugin;
        this.userId = str;
        this.vendor = str2;
        this.deviceIdentifier = str3;
        this.payload = map;
    }

    @Override
    public final void run() {
        RingBridgePlugin ringBridgePlugin = this.session;
        int i = this.sessionId;
        String str = this.userId;
        String str2 = this.vendor;
        String str3 = this.deviceIdentifier;
        Map<String, Object> map = (Map) this.payload;
        if (i == ringBridgePlugin.sessionGeneration && Intrinsics.areEqual(str, ringBridgePlugin.userId)) {
            try {
                InboxDatabase messageInbox = ringBridgePlugin.inbox;
                if (messageInbox == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("inbox");
                    throw null;
                }
                // The raw copy is stored before the typed record, so it stays in the inbox even if
                // the typed store fails.
                messageInbox.insert(str, "raw", MapsKt.mapOf(new Pair("type", "raw"), new Pair("vendor", str2), new Pair("deviceIdentifier", str3), new Pair("kind", "practice"), new Pair("payload", map)));
                InboxDatabase messageInbox2 = ringBridgePlugin.inbox;
                if (messageInbox2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("inbox");
                    throw null;
                }
                Object obj = map.get("type");
                obj.getClass();
                ringBridgePlugin.sendEvent(messageInbox2.insert(str, (String) obj, MapsKt.plus(map, MapsKt.mapOf(new Pair("vendor", str2), new Pair("deviceIdentifier", str3)))));
            } catch (Exception unused) {
                ringBridgePlugin.onStorageError();
            }
        }
    }
}
