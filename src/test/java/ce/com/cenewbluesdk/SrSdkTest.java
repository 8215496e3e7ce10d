package ce.com.cenewbluesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_FUNCTION_CONTROL;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_NAVIGATION;
import ce.com.cenewbluesdk.entity.k6.K6_SendUserInfo;
import ce.com.cenewbluesdk.entity.k6.k6_DATA_TYPE_MOTION_DATA;
import ce.com.cenewbluesdk.proxy.BleFactory;
import ce.com.cenewbluesdk.proxy.K6SendHelper;

import java.util.Arrays;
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
    public void pairFinishFrameReachesListenerAndStartsSync() {
        SrRing ring = new SrRing();
        List<Object> states = ring.listen("RCVD_BLUE_CONNECT_STATE_CHANGE");
        List<Object> paired = ring.listen("RCVD_dealPairFinish_k6");
        ring.helper.connectDev("AA:BB:CC:DD:EE:FF", "");
        ring.link.setState(1);
        ring.helper.devicePairFinish(1);
        ring.link.receive(120, new byte[]{1});
        assertEquals("AA:BB:CC:DD:EE:FF", ring.link.address());
        assertEquals(Arrays.asList(1), states);
        assertEquals(Arrays.asList(1), paired);
        assertArrayEquals(new byte[]{1}, ring.link.sentPayloads(K6SendHelper.PAIR_FINISH).get(0));
        assertEquals(1, ring.link.sentPayloads(K6SendHelper.SYN_DEV_DATA).size());
    }

    @Test
    public void functionControlFrameStoresSettingsAndPublishes() {
        SrRing ring = new SrRing();
        List<Object> control = ring.listen("RCVD_DATA_TYPE_FUNCTION_CONTROL");
        ring.link.setState(1);
        ring.link.receive(22, new byte[]{3, 0x0A});
        K6_DATA_TYPE_FUNCTION_CONTROL result = (K6_DATA_TYPE_FUNCTION_CONTROL) control.get(0);
        assertEquals("false true false", result.isHr_measure_button() + " " + result.isHasO2() + " " + result.isHasHrvSupported());
        assertEquals("3", prefs().getString("new_weather_type", null));
        assertEquals("true", prefs().getString("edr_back_connect", null));
    }

    @Test
    public void commandsReachTheRingOnlyWhileConnected() {
        SrRing ring = new SrRing();
        ring.helper.getSendBlueData().sendHeartRateSwitch(1);
        ring.link.setState(1);
        BleFactory.getInstance().getK6Proxy().getSendHelper().sendUserInfo(new K6_SendUserInfo(0, 170, 300, 40, 1, 1));
        ring.helper.getSendBlueData().sendHRVSwitch(0);
        ring.helper.getSendBlueData().sendBloodOxygenDetection(1);
        ring.helper.getSendBlueData().sendDevInfo();
        ring.helper.getSendBlueData().sendSyncInfo();
        ring.helper.disConnect();
        ring.helper.getSendBlueData().sendHeartRateSwitch(0);
        assertEquals(0, ring.link.state());
        assertEquals(0, ring.link.sentPayloads(K6SendHelper.HEART_RATE_SWITCH).size());
        assertArrayEquals(new byte[]{0, 0, (byte) 170, 0, 44, 1, 40, 0, 1, 0, 1, 0},
                ring.link.sentPayloads(K6_SendUserInfo.DATA_TYPE).get(0));
        assertArrayEquals(new byte[]{0}, ring.link.sentPayloads(K6SendHelper.HRV_SWITCH).get(0));
        assertArrayEquals(new byte[]{1}, ring.link.sentPayloads(K6SendHelper.BLOOD_OXYGEN_DETECTION).get(0));
        assertEquals(0, ring.link.sentPayloads(K6SendHelper.DEV_INFO).get(0).length);
        assertEquals(6, ring.link.sentPayloads(K6SendHelper.SYNC_INFO).get(0).length);
    }

    @Test
    public void recordListsArePublishedUnderTheirTags() {
        SrRing ring = new SrRing();
        List<Object> sleep = ring.listen("RCVD_SLEEP_DATA_k6");
        List<Object> battery = ring.listen("RCVD_battery_k6");
        ring.link.setState(1);
        ring.link.sleep(new ce.com.cenewbluesdk.entity.k6.K6_Sleep(1700000000L, 2),
                new ce.com.cenewbluesdk.entity.k6.K6_Sleep(1700000600L, 3));
        ring.link.battery(new ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_BATTERY_INFO(87, true));
        assertEquals(2, ((List<?>) sleep.get(0)).size());
        assertEquals(1, battery.size());
    }

    @Test
    public void recordParsersCheckCountsAndLengths() {
        SrRing ring = new SrRing();
        List<Object> bp = ring.listen("RCVD_DATA_TYPE_REAL_BP");
        List<Object> mix = ring.listen("RCVD_MIX_SPORT_DATA_k6");
        ring.link.setState(1);
        byte[] twoRecords = new byte[3 + 20];
        twoRecords[2] = 2;
        ring.link.receive(18, twoRecords);
        ring.link.receive(18, new byte[]{0, 0, 0});
        ring.link.receive(18, new byte[]{0, 0, 2, 1, 2, 3});
        assertEquals(1, bp.size());
        assertEquals(2, ((List<?>) bp.get(0)).size());
        // 11 bytes over 3 records: 3 bytes each, the remaining 2 dropped; under 3 bytes is dropped.
        byte[] mixed = new byte[3 + 11];
        mixed[2] = 3;
        ring.link.receive(10, mixed);
        ring.link.receive(10, new byte[]{0, 0});
        assertEquals(1, mix.size());
        assertEquals(3, ((List<?>) mix.get(0)).size());
    }

    @Test
    public void singleByteParsersReadTheFirstByteUnsigned() {
        SrRing ring = new SrRing();
        List<Object> find = ring.listen("RCVD_FIND_PHONE_k6");
        List<Object> photo = ring.listen("RCVD_TAKE_PHOTOS_k6");
        List<Object> nav = ring.listen("RCVD_DATA_TYPE_MAP_NAVIGATION_CMD");
        List<Object> quit = ring.listen("RCVD_DATA_TYPE_MAP_NAVIGATION_QUIT");
        List<Object> qr = ring.listen("RCVD_DATA_TYPE_QR_CODE_INFO");
        ring.link.setState(1);
        ring.link.receive(11, new byte[]{(byte) 0xFF, 7});
        ring.link.receive(11, new byte[0]);
        ring.link.receive(116, new byte[]{(byte) 0x80});
        ring.link.receive(149, new byte[]{(byte) 0xC8});
        ring.link.receive(38, new byte[]{9});
        ring.link.receive(26, new byte[]{1, 2});
        assertEquals(Arrays.asList(255), find);
        assertEquals(Arrays.asList(128), photo);
        assertEquals(200, ((K6_DATA_TYPE_NAVIGATION) nav.get(0)).getCmd_type());
        assertEquals(Arrays.asList(0), quit);
        assertTrue(qr.isEmpty());
    }

    @Test
    public void motionAndHardwareParsersReadTwoByteFields() {
        SrRing ring = new SrRing();
        List<Object> motion = ring.listen("RCVD_DATA_TYPE_MOTION_DATA");
        ring.link.setState(1);
        ring.link.receive(144, new byte[]{5, 0, (byte) 0xFE, (byte) 0xFF, 0, (byte) 0x80, 42});
        ring.link.receive(23, new byte[]{(byte) 0xF0, 0, 0x18, 0x01, 0x35, 0x02});
        k6_DATA_TYPE_MOTION_DATA m = (k6_DATA_TYPE_MOTION_DATA) motion.get(0);
        assertEquals("5 -2 -32768 7", m.getSpeed_Throw() + " " + m.getX_Move_Distance() + " "
                + m.getY_Move_Distance() + " " + m.getBytes().length);
        assertEquals("240 280 565", prefs().getString("screen_width", null) + " "
                + prefs().getString("screen_high", null) + " " + prefs().getString("screen_rgb", null));
    }
}
