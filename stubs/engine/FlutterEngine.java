/*
 * Stand-in for the Flutter engine: one messenger for every channel and the plugins added to it.
 * Plugins are attached to the engine and, when they are ActivityAware, to the host activity.
 */
package engine;

import android.app.Activity;

import embedding.ActivityBinding;
import host.ActivityAware;
import messaging.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public final class FlutterEngine {
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final ActivityBinding activityBinding;
    private final Activity activity;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public FlutterEngine(Activity activity) {
        this.activity = activity;
        this.activityBinding = new ActivityBinding(activity);
    }

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public void addPlugin(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPluginBinding(messenger, activity.getApplicationContext()));
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** Detaches every plugin, as the engine does when the activity is destroyed. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(new FlutterPluginBinding(messenger, activity.getApplicationContext()));
        }
        plugins.clear();
    }
}
