/*
 * Stand-in for the vendor ring SDK's entry point. init() starts a fresh received-data manager (so
 * listeners of an earlier helper are dropped), initProxy builds the K6 proxy that BleFactory hands
 * out; the rest forwards to that proxy. The ring is SrRingLink: no real Bluetooth is used, except
 * isEnabled, which asks the phone's adapter.
 */
package ce.com.cenewbluesdk.proxy.sdkhelper;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import ce.com.cenewbluesdk.BleContentProvider.CEBlueSharedPreference;
import ce.com.cenewbluesdk.proxy.BleFactory;
import ce.com.cenewbluesdk.proxy.CEDevK6Proxy;
import ce.com.cenewbluesdk.proxy.K6SendHelper;
import ce.com.cenewbluesdk.proxy.interfaces.IK6AnalysiDevRcvDataManager;
import ce.com.cenewbluesdk.proxy.k6AnalysisDevData.K6AnalysiDevRcvDataManager;

public final class BluetoothHelper {
    private static final BluetoothHelper INSTANCE = new BluetoothHelper();
    private final CEBlueSharedPreference persistent = new CEBlueSharedPreference();
    private volatile K6AnalysiDevRcvDataManager rcvDataManager = new K6AnalysiDevRcvDataManager();

    public static BluetoothHelper getInstance() {
        return INSTANCE;
    }

    public void init() {
        rcvDataManager = new K6AnalysiDevRcvDataManager();
    }

    public void initProxy(Context context) {
        CEDevK6Proxy old = BleFactory.getInstance().getK6Proxy();
        if (old != null) old.destroy();
        BleFactory.getInstance().setK6Proxy(new CEDevK6Proxy(context.getApplicationContext(), rcvDataManager));
    }

    public CEBlueSharedPreference getPersistent() {
        return persistent;
    }

    public IK6AnalysiDevRcvDataManager getRcvDataManager() {
        return rcvDataManager;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void connectDev(String address, String name) {
        proxy().connectDev(address);
    }

    public void devicePairFinish(int result) {
        proxy().getSendHelper().devicePairFinish(result);
    }

    public void synDevData() {
        proxy().sendSynDevData();
    }

    public K6SendHelper getSendBlueData() {
        return proxy().getSendHelper();
    }

    public void stopScan() {
        // The SDK starts no scan of its own here (the app scans with BluetoothLeScanner and only
        // asks K6ManufacturerInfo to classify adverts), so there is none to stop.
    }

    public void disConnect() {
        proxy().disConnect();
    }

    public void onDestroy() {
        CEDevK6Proxy proxy = BleFactory.getInstance().getK6Proxy();
        if (proxy == null) return;
        BleFactory.getInstance().setK6Proxy(null);
        proxy.destroy();
    }

    private static CEDevK6Proxy proxy() {
        return BleFactory.getInstance().getK6Proxy();
    }
}
