/*
 * Carries a listener, a byte array and a kind, and on run reports the bytes to the listener
 * through SrDataListener: kind 0 as sent, kind 1 as failed to send, and any other kind as
 * received.
 */
package ce.com.cenewbluesdk.proxy;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

public final class BluetoothDataRunnable implements Runnable {
    public final CEBlueToothBase.ReceiptDataListener listener;
    public final byte[] data;
    public final int kind;

    public BluetoothDataRunnable(CEBlueToothBase.ReceiptDataListener listener, byte[] bytes, int kind) {
        super();
        this.kind = kind;
        this.listener = listener;
        this.data = bytes;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SrDataListener.notifySendSucceed(this.listener, this.data);
                break;
            case 1:
                SrDataListener.notifySendFailed(this.listener, this.data);
                break;
            // Every kind other than 0 and 1 falls through to the receipt path.
            default:
                SrDataListener.notifyReceipt(this.listener, this.data);
                break;
        }
    }
}
