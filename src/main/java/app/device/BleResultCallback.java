/*
 * Turns results from the SDK's K6BleDataResult callback into tasks posted on the plugin's main
 * handler, so the work runs on that handler's thread instead of the caller's. The kind given at
 * construction picks the task. Kind 0 posts a ConnectionStateTask carrying the Integer result. Any
 * other kind posts a WatchdogTask in mode 2. Both tasks carry the connection token and the helper.
 */
package app.device;

import android.os.Handler;

import b3.WatchdogTask;
import ce.com.cenewbluesdk.proxy.interfaces.K6BleDataResult;
import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

public final class BleResultCallback implements K6BleDataResult {
    public final int kind;
    public final RingPlugin device;
    public final BluetoothHelper helper;
    public final int token;

    public BleResultCallback(RingPlugin device, int connectionToken, BluetoothHelper bluetoothHelper, int kind) {
        this.kind = kind;
        this.device = device;
        this.token = connectionToken;
        this.helper = bluetoothHelper;
    }

    @Override // ce.com.cenewbluesdk.proxy.interfaces.K6BleDataResult
    public final boolean bleDataResult(Object obj) {
        switch (this.kind) {
            case 0:
                // The result must be an Integer here. Any other type throws ClassCastException
                // before anything is posted.
                Integer state = (Integer) obj;
                RingPlugin ringPlugin = this.device;
                Handler handler = ringPlugin.mainHandler;
                handler.post(new ConnectionStateTask(this.token, ringPlugin, state, this.helper, 1));
                break;
            default:
                Integer status = (Integer) obj;
                RingPlugin ringPlugin2 = this.device;
                Handler handler2 = ringPlugin2.mainHandler;
                int i = this.token;
                handler2.post(new WatchdogTask(i, ringPlugin2, this.helper, 2));
                break;
        }
        return false;
    }
}
