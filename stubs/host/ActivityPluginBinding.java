/* Stand-in for the Flutter engine's ActivityPluginBinding (embedding.ActivityBinding is the engine's own). */
package host;

public interface ActivityPluginBinding {
}
