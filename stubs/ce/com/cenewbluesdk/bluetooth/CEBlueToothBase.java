/*
 * Stand-in for the vendor ring SDK's Bluetooth transport. Instead of a GATT connection it talks to
 * SrRingLink, the SR ring's stand-in: connect/disConnect/write go to the link, and the link's
 * connection states and frames come back through the state and data listeners set here (the
 * proxy's own, or the wrappers SrCallbackIdentity.install puts around them). Typed records from
 * the link go to the owning proxy, which publishes them under their tags.
 */
package ce.com.cenewbluesdk.bluetooth;

import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;

public class CEBlueToothBase {
    public interface ConnectStateListener {
        void blueToothConnectStateChange(int state);
    }

    public interface ReceiptDataListener {
        void blueToothReceiptData(byte[] data);

        void dataSendSucceed(byte[] data);

        void dataSendFailed(byte[] data);
    }

    private final CEDevK6Proxy owner;
    private volatile ConnectStateListener stateListener;
    private volatile ReceiptDataListener dataListener;

    public CEBlueToothBase(CEDevK6Proxy owner) {
        this.owner = owner;
        SrRingLink.get().attach(this);
    }

    public void setBlueStateChangeListen(ConnectStateListener listener) {
        stateListener = listener;
    }

    public void setBlueReceiptDataListen(ReceiptDataListener listener) {
        dataListener = listener;
    }

    public void connect(String address) {
        SrRingLink.get().connect(this, address);
    }

    public void disConnect() {
        SrRingLink.get().disconnect(this);
    }

    /** Detaches from the link; nothing reaches this transport afterwards. */
    public void close() {
        SrRingLink.get().detach(this);
    }

    /** Writes one frame; the data listener hears whether the ring took it. */
    public void write(byte[] frame) {
        boolean taken = SrRingLink.get().write(this, frame);
        ReceiptDataListener listener = dataListener;
        if (listener == null) return;
        if (taken) listener.dataSendSucceed(frame); else listener.dataSendFailed(frame);
    }

    void onConnectStateChange(int state) {
        ConnectStateListener listener = stateListener;
        if (listener != null) listener.blueToothConnectStateChange(state);
    }

    void onReceive(byte[] frame) {
        ReceiptDataListener listener = dataListener;
        if (listener != null) listener.blueToothReceiptData(frame);
    }

    void onRecords(String tag, Object records) {
        owner.sendMeg(owner.createMessage(tag, records));
    }
}
