/*
 * Installs wrapped Bluetooth callbacks on the proxy obtained from BleFactory and provides helpers
 * those wrappers use. State and data listeners are wrapped around the proxy's connectUtil and
 * devQueue. Incoming data is traced when debug logging is on, and delegate calls run with the
 * caller's Binder identity cleared.
 */
package ce.com.cenewbluesdk.proxy;

import android.os.Binder;
import android.util.Log;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

public final class SrCallbackIdentity {
    private static final String TRACE_TAG = "CuSaEvleTro";

    private SrCallbackIdentity() {
    }

    public static void install() {
        CEBluetoothProxyBase proxy = BleFactory.getInstance().getK6Proxy();
        // All four parts must exist; otherwise a warning is logged and no listener is replaced.
        if (proxy == null
                || proxy.blueTooth == null
                || proxy.connectUtil == null
                || proxy.devQueue == null) {
            Log.w(TRACE_TAG, "SR callback transport is not initialized");
            return;
        }
        proxy.blueTooth.setBlueStateChangeListen(stateListener(proxy.connectUtil));
        proxy.blueTooth.setBlueReceiptDataListen(dataListener(proxy.devQueue));
    }

    public static CEBlueToothBase.ConnectStateListener stateListener(final CEBlueToothBase.ConnectStateListener delegate) {
        return new CallbackDispatcher(0, delegate);
    }

    public static CEBlueToothBase.ReceiptDataListener dataListener(final CEBlueToothBase.ReceiptDataListener delegate) {
        return new SrDataListener(delegate);
    }

    private static void traceHeader(final String direction, final byte[] data) {
        // Logs only frames of at least 10 bytes with a first byte of 0, and only when debug
        // logging is enabled for the tag.
        if (data == null || data.length < 10 || data[0] != 0 || !Log.isLoggable(TRACE_TAG, Log.DEBUG)) {
            return;
        }
        Log.d(TRACE_TAG, direction
                + " type=" + (data[5] & 0xff)
                + " flags=" + (data[4] & 0x0f)
                + " pages=" + (data[2] & 0xff));
    }

    public static void traceData(final String direction, final byte[] data) {
        traceHeader(direction, data);
    }

    private static void clean(Runnable action) {
        // Runs the action with the calling Binder identity cleared and restores it afterwards.
        long identity = Binder.clearCallingIdentity();
        try {
            action.run();
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    public static void runWithoutCallerIdentity(Runnable action) {
        clean(action);
    }

    public static void postStateChange(CEBlueToothBase.ConnectStateListener delegate, int state) {
        // Forwards the state through a kind 0 ProxyEventTask, which calls notifyConnectState while
        // the identity is cleared.
        postConnectState(delegate, state);
    }

    private static void postConnectState(CEBlueToothBase.ConnectStateListener delegate, int state) {
        clean(new ProxyEventTask(state, 0, delegate));
    }

    public static void notifyConnectState(CEBlueToothBase.ConnectStateListener delegate, int state) {
        // Calls the delegate directly on the current identity, unlike postStateChange.
        invokeConnectStateChange(delegate, state);
    }

    private static void invokeConnectStateChange(CEBlueToothBase.ConnectStateListener delegate, int state) {
        delegate.blueToothConnectStateChange(state);
    }
}
