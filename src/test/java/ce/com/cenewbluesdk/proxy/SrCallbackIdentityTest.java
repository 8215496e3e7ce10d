package ce.com.cenewbluesdk.proxy;

import static org.junit.Assert.assertEquals;

import ce.com.cenewbluesdk.SrRing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SrCallbackIdentityTest {
    /** Records, for each value of a tag, whether the given wrapper class was on the call stack. */
    private static List<Boolean> via(SrRing ring, String tag, Class<?> wrapper) {
        List<Boolean> seen = new ArrayList<>();
        ring.helper.getRcvDataManager().addBleDataResultListener(tag, value -> {
            seen.add(Arrays.stream(new Throwable().getStackTrace())
                    .anyMatch(frame -> frame.getClassName().equals(wrapper.getName())));
            return false;
        });
        return seen;
    }

    @Test
    public void installedWrappersPassStatesFramesAndSendResultsThrough() {
        SrRing ring = new SrRing();
        SrCallbackIdentity.install();
        List<Boolean> states = via(ring, "RCVD_BLUE_CONNECT_STATE_CHANGE", ProxyEventTask.class);
        List<Boolean> paired = via(ring, "RCVD_dealPairFinish_k6", BluetoothDataRunnable.class);
        ring.link.setState(1);
        ring.link.receive(120, new byte[]{1});
        // The second command goes out only after the first one's send result reached the queue.
        ring.helper.getSendBlueData().sendDevInfo();
        ring.link.setState(0);
        assertEquals(Arrays.asList(true, true), states);
        assertEquals(Arrays.asList(true), paired);
        assertEquals(Arrays.asList(K6SendHelper.SYN_DEV_DATA, K6SendHelper.DEV_INFO),
                Arrays.asList(ring.link.sent.get(0).getDataType(), ring.link.sent.get(1).getDataType()));
    }
}
