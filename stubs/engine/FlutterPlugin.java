/* Stand-in for the Flutter engine's FlutterPlugin (the engine is not served by any registry). */
package engine;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
