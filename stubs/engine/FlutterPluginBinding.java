/* Stand-in for the Flutter engine's FlutterPluginBinding: what a plugin gets on attach. */
package engine;

import android.content.Context;

import messaging.BinaryMessenger;

public final class FlutterPluginBinding {
    public final BinaryMessenger binaryMessenger;
    public final Context applicationContext;

    public FlutterPluginBinding(BinaryMessenger binaryMessenger, Context applicationContext) {
        this.binaryMessenger = binaryMessenger;
        this.applicationContext = applicationContext;
    }
}
