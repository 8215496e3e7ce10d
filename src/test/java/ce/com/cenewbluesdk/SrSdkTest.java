/*
 * Feeds one function-control frame into the SR ring link and checks what a listener receives and
 * what lands in the CEBlueSharedPreference preferences. The steps run in order: the helper is
 * initialised and given a proxy, the listener is registered, and the link's state is set before
 * the frame is received.
 */
package ce.com.cenewbluesdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import ce.com.cenewbluesdk.bluetooth.SrRingLink;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_FUNCTION_CONTROL;
import ce.com.cenewbluesdk.proxy.BleFactory;
import ce.com.cenewbluesdk.proxy.sdkhelper.BluetoothHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SrSdkTest {
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CEBlueSharedPreference", Context.MODE_PRIVATE);
    }

    @Test
    public void functionControlFrameStoresSettingsAndPublishes() {
        BluetoothHelper helper = BluetoothHelper.getInstance();
        BleFactory.getInstance().setK6Proxy(null);
        helper.init();
        helper.initProxy(RuntimeEnvironment.getApplication());
        List<Object> control = new ArrayList<>();
        helper.getRcvDataManager().addBleDataResultListener("RCVD_DATA_TYPE_FUNCTION_CONTROL", control::add);
        SrRingLink.get().setState(1);
        // Frame type 22 with payload 3, 0x0A; the assertions fix the flags and the two preference
        // values that result from it.
        SrRingLink.get().receive(22, new byte[]{3, 0x0A});
        K6_DATA_TYPE_FUNCTION_CONTROL result = (K6_DATA_TYPE_FUNCTION_CONTROL) control.get(0);
        // Three flags joined into one string so a single assertion covers them.
        assertEquals("false true false", result.isHr_measure_button() + " " + result.isHasO2() + " " + result.isHasHrvSupported());
        assertEquals("3", prefs().getString("new_weather_type", null));
        assertEquals("true", prefs().getString("edr_back_connect", null));
    }
}
