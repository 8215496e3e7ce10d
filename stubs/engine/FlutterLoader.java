/* Stand-in for Flutter's FlutterLoader: Flutter keeps the Dart side's assets under flutter_assets/. */
package engine;

public final class FlutterLoader {
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
