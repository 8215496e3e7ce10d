/*
 * Adapts K6BleDataResult callbacks by posting work to the plugin's main handler, tagged with the
 * connection generation and the helper. Action 0 forwards the Integer result to a ConnectionStateTask.
 * Any other action ignores the data and posts dispatch action 2.
 */
package app.ble.sync;

import ce.com.cenewbluesdk.proxy.interfaces.K6BleDataResult;
import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;
import app.evletro.EvleTroTask;

public final class BleDataResultCallback implements K6BleDataResult {
    public final int action;
    public final RingBridgePlugin plugin;
    public final int generation;
    public final BluetoothHelper helper;

    public BleDataResultCallback(RingBridgePlugin ringBridgePlugin, int i, BluetoothHelper bluetoothHelper, int i2) {
        this.action = i2;
        this.plugin = ringBridgePlugin;
        this.generation = i;
        this.helper = bluetoothHelper;
    }

    @Override
    public final boolean bleDataResult(Object data) {
        switch (this.action) {
            case 0: {
                // Action 0 casts data to Integer, so any other type throws ClassCastException
                // here.
                Integer result = (Integer) data;
                RingBridgePlugin ringBridgePlugin = this.plugin;
                ringBridgePlugin.mainHandler.post(new ConnectionStateTask(this.generation, ringBridgePlugin, result, this.helper, 1));
                break;
            }
            default: {
                RingBridgePlugin ringBridgePlugin = this.plugin;
                ringBridgePlugin.mainHandler.post(new EvleTroTask(this.generation, ringBridgePlugin, this.helper, 2));
                break;
            }
        }
        // Always returns false once the work is posted.
        return false;
    }
}
