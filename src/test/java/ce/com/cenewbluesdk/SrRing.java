package ce.com.cenewbluesdk;

import ce.com.cenewbluesdk.bluetooth.SrRingLink;
import ce.com.cenewbluesdk.proxy.BleFactory;
import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Test helper: a fresh SDK session on the ring link, and a recorder of what a tag publishes. */
public final class SrRing {
    public final BluetoothHelper helper = BluetoothHelper.getInstance();
    public final SrRingLink link = SrRingLink.get();

    public SrRing() {
        BleFactory.getInstance().setK6Proxy(null);
        helper.init();
        helper.initProxy(RuntimeEnvironment.getApplication());
        link.sent.clear();
    }

    public List<Object> listen(String tag) {
        List<Object> values = new ArrayList<>();
        helper.getRcvDataManager().addBleDataResultListener(tag, value -> {
            values.add(value);
            return false;
        });
        return values;
    }
}
