/*
 * Stand-in for the vendor ring SDK's connection watcher: passes the transport's connection states
 * to the proxy, and reports "disconnected" when the phone's Bluetooth is switched off (as a
 * receiver of BluetoothAdapter.ACTION_STATE_CHANGED).
 */
package ce.com.cenewbluesdk.proxy;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

public class CEConnectUtilForAndroid5 extends BroadcastReceiver implements CEBlueToothBase.ConnectStateListener {
    private final CEDevK6Proxy proxy;

    public CEConnectUtilForAndroid5(CEDevK6Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void blueToothConnectStateChange(int state) {
        proxy.onConnectStateChange(state);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            blueToothConnectStateChange(0);
        }
    }
}
