package app.ble.sync;

import android.util.Log;

/** Takes the message of a task that gives up, and logs it. */
public final class RingLog {
    public static void warn(String message) {
        Log.w("RingBridge", message);
    }
}
