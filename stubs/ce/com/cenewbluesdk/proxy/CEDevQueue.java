/*
 * Stand-in for the vendor ring SDK's packet queue. Outgoing frames are written one at a time: the
 * next goes out when the transport reports the previous one sent (or failed, which drops it).
 * Incoming frames are read back into packets and handed to the proxy for routing by data type.
 */
package ce.com.cenewbluesdk.proxy;

import android.util.Log;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;
import ce.com.cenewbluesdk.entity.CEDevData;

import java.util.ArrayDeque;

public class CEDevQueue implements CEBlueToothBase.ReceiptDataListener {
    private final CEDevK6Proxy proxy;
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private boolean writing;

    public CEDevQueue(CEDevK6Proxy proxy) {
        this.proxy = proxy;
    }

    void push(byte[] frame) {
        synchronized (this) {
            pending.add(frame);
            if (writing) return;
            writing = true;
        }
        proxy.blueTooth.write(frame);
    }

    synchronized void clear() {
        pending.clear();
        writing = false;
    }

    private void writeNext() {
        byte[] next;
        synchronized (this) {
            pending.poll();
            next = pending.peek();
            writing = next != null;
        }
        if (next != null) proxy.blueTooth.write(next);
    }

    @Override
    public void blueToothReceiptData(byte[] data) {
        CEDevData packet = CEDevData.fromFrame(data);
        if (packet == null) {
            Log.w("CEDevQueue", "not a frame, dropped");
            return;
        }
        proxy.onPacket(packet);
    }

    @Override
    public void dataSendSucceed(byte[] data) {
        writeNext();
    }

    @Override
    public void dataSendFailed(byte[] data) {
        Log.w("CEDevQueue", "send failed, frame dropped");
        writeNext();
    }
}
