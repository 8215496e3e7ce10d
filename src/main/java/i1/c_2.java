package i1;

import android.util.Log;

/** Takes the message of a task that gives up, and logs it. */
public final class c_2 {
    public static void l(String message) {
        Log.w("RingBridge", message);
    }
}
