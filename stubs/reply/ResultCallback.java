/* Stand-in for Flutter's MethodChannel.Result. */
package reply;

public interface ResultCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
