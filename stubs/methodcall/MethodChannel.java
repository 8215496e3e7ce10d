/* Stand-in for Flutter's MethodChannel: a named channel on the messenger, both ways. */
package methodcall;

import messaging.BinaryMessenger;
import messaging.MethodCallHandler;
import reply.ResultCallback;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to the Dart side. */
    public void invokeMethod(String method, Object arguments, ResultCallback callback) {
        messenger.invokeDart(name, new MethodCall(method, arguments), callback);
    }
}
