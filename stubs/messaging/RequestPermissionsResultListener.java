/* Stand-in for Flutter's PluginRegistry.RequestPermissionsResultListener. */
package messaging;

public interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
