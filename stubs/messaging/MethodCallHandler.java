/* Stand-in for Flutter's MethodChannel.MethodCallHandler. */
package messaging;

import methodcall.MethodCall;
import reply.ResultCallback;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ResultCallback result);
}
