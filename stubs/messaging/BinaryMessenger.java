/*
 * Stand-in for Flutter's BinaryMessenger. It keeps one method handler and one stream handler per
 * channel name, and offers the Dart side's part: send a method call and get its reply, listen to
 * an event channel, and receive the calls the native side sends with invokeMethod. Like the real
 * engine, it refuses a reply, an event or an invokeMethod sent off the main thread.
 */
package messaging;

import android.os.Looper;

import methodcall.MethodCall;
import reply.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, MethodCallHandler> dartHandlers = new HashMap<>();
    /** Every native-to-Dart call, as "channel" and the call, in the order sent. */
    public final List<Map.Entry<String, MethodCall>> dartCalls = new ArrayList<>();

    public synchronized void setMethodCallHandler(String channel, MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    public synchronized void setStreamHandler(String channel, StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    /** Dart side: sends a method call; the reply is filled in when the handler answers. */
    public Reply send(String channel, String method, Object arguments) {
        MethodCallHandler handler;
        synchronized (this) {
            handler = methodHandlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart side: listens to an event channel; false when nothing serves it. */
    public boolean listen(String channel, Object arguments, EventSink dartSink) {
        StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
        }
        if (handler == null) return false;
        handler.onListen(arguments, event -> {
            checkMainThread();
            dartSink.success(event);
        });
        return true;
    }

    /** Dart side: stops listening to an event channel. */
    public void cancel(String channel) {
        StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
        }
        if (handler != null) handler.onCancel();
    }

    /** Dart side: answers the native side's calls on a channel. */
    public synchronized void setDartHandler(String channel, MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** Native side: delivers a call to the Dart side. */
    public void invokeDart(String channel, MethodCall call, ResultCallback callback) {
        checkMainThread();
        MethodCallHandler handler;
        synchronized (this) {
            dartCalls.add(Map.entry(channel, call));
            handler = dartHandlers.get(channel);
        }
        ResultCallback answer = callback != null ? callback : new Reply();
        if (handler == null) answer.notImplemented(); else handler.onMethodCall(call, answer);
    }

    /** Flutter takes messages to the Dart side only on the main thread. */
    static void checkMainThread() {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("Methods marked with @UiThread must be executed on the main thread."
                    + " Current thread: " + Thread.currentThread().getName());
        }
    }

    /** The Dart side's view of one reply. */
    public static final class Reply implements ResultCallback {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;
        public int answers;

        @Override
        public synchronized void success(Object result) {
            value = result;
            finish();
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            errorDetails = details;
            finish();
        }

        @Override
        public synchronized void notImplemented() {
            notImplemented = true;
            finish();
        }

        private void finish() {
            checkMainThread();
            done = true;
            answers++;
        }

        @Override
        public synchronized String toString() {
            if (!done) return "pending";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + " " + errorMessage + " " + errorDetails;
            return "success " + value;
        }
    }
}
