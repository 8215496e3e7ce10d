/*
 * Receipt-data listener that wraps a delegate. Each callback traces the bytes, except on send
 * failure, and then runs a BluetoothDataRunnable for the delegate under a cleared Binder identity. The
 * static notify helpers call the matching delegate method directly.
 */
package ce.com.cenewbluesdk.proxy;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

class SrDataListener implements CEBlueToothBase.ReceiptDataListener {
    final CEBlueToothBase.ReceiptDataListener delegate;

    public SrDataListener(final CEBlueToothBase.ReceiptDataListener delegate) {
        this.delegate = delegate;
    }

    public static void notifySendSucceed(CEBlueToothBase.ReceiptDataListener delegate, byte[] data) {
        invokeSendSucceed(delegate, data);
    }

    public static void notifySendFailed(CEBlueToothBase.ReceiptDataListener delegate, byte[] data) {
        invokeSendFailed(delegate, data);
    }

    public static void notifyReceipt(CEBlueToothBase.ReceiptDataListener delegate, byte[] data) {
        invokeReceipt(delegate, data);
    }

    private static void invokeReceipt(CEBlueToothBase.ReceiptDataListener delegate, byte[] data) {
        delegate.blueToothReceiptData(data);
    }

    private static void invokeSendFailed(CEBlueToothBase.ReceiptDataListener delegate, byte[] data) {
        delegate.dataSendFailed(data);
    }

    private static void invokeSendSucceed(CEBlueToothBase.ReceiptDataListener delegate, byte[] data) {
        delegate.dataSendSucceed(data);
    }

    @Override
    public void blueToothReceiptData(final byte[] data) {
        SrCallbackIdentity.traceData("rx", data);
        // Kind 2 is passed for received data, 0 for send success and 1 for send failure, each with
        // the same delegate and bytes.
        SrCallbackIdentity.runWithoutCallerIdentity(new BluetoothDataRunnable(this.delegate, data, 2));
    }

    @Override
    public void dataSendSucceed(final byte[] data) {
        SrCallbackIdentity.traceData("tx", data);
        SrCallbackIdentity.runWithoutCallerIdentity(new BluetoothDataRunnable(this.delegate, data, 0));
    }

    @Override
    public void dataSendFailed(final byte[] data) {
        // Failed sends are passed on without tracing.
        SrCallbackIdentity.runWithoutCallerIdentity(new BluetoothDataRunnable(this.delegate, data, 1));
    }
}
