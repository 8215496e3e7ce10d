/* Stand-in for the engine's activity binding: the host activity and its permission-result listeners. */
package embedding;

import android.app.Activity;

import host.ActivityPluginBinding;
import messaging.RequestPermissionsResultListener;

import java.util.HashSet;

public final class ActivityBinding implements ActivityPluginBinding {
    public final Activity activity;
    public final HashSet<RequestPermissionsResultListener> listeners = new HashSet<>();

    public ActivityBinding(Activity activity) {
        this.activity = activity;
    }
}
