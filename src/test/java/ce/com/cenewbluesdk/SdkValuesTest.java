/*
 * Pins plain values from the SDK: the packet fields and payload bytes that setting entities build,
 * the retry count and stepped delay of RetryPolicy, and the output of the DateFormats patterns.
 * Each test builds its own objects and shares no state.
 */
package ce.com.cenewbluesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ce.com.cenewbluesdk.retry.RetryPolicy;
import ce.com.cenewbluesdk.bluetooth.DateFormats;
import ce.com.cenewbluesdk.entity.CEDevData;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_CALL_ALARM;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_FIND_PHONE_OR_DEVICE;
import ce.com.cenewbluesdk.entity.k6.K6_DATA_TYPE_HAND_RISE_SWITCH;

import java.time.LocalDateTime;

import org.junit.Test;

public class SdkValuesTest {
    /**
     * Joins cmd/dataType/itemL/itemNumber into one string so a single assertion checks the whole
     * header.
     */
    private static String packet(CEDevData d) {
        return d.getCmd() + "/" + d.getDataType() + "/" + d.getItemL() + "/" + d.getItemNumber();
    }

    @Test
    public void settingEntitiesBuildTheirPackets() {
        CEDevData call = new K6_DATA_TYPE_CALL_ALARM(257).toCEDevData();
        CEDevData find = new K6_DATA_TYPE_FIND_PHONE_OR_DEVICE(new byte[]{(byte) 0xFF, 9}).toCEDevData();
        CEDevData rise = new K6_DATA_TYPE_HAND_RISE_SWITCH(1, 22, 30, 300, 5).toCEDevData();
        assertEquals("1/122/1/1", packet(call));
        // 257 keeps only its low byte: 257 & 0xFF = 1.
        assertArrayEquals(new byte[]{1}, call.getData());
        assertEquals("1/11/1/1", packet(find));
        // Only the first of the two given bytes is sent.
        assertArrayEquals(new byte[]{(byte) 0xFF}, find.getData());
        assertEquals("1/127/5/1", packet(rise));
        // 300 goes out as its low byte, 300 − 256 = 44; the other values fit in a byte unchanged.
        assertArrayEquals(new byte[]{1, 22, 30, 44, 5}, rise.getData());
    }

    @Test
    public void retryPolicyAllowsFiveRetriesAndStepsItsDelay() {
        RetryPolicy policy = new RetryPolicy();
        // Five retries are allowed and the sixth is refused.
        for (int i = 0; i < 5; i++) assertTrue(policy.consumeRetry());
        assertFalse(policy.consumeRetry());
        policy.restoreRetries();
        assertTrue(policy.consumeRetry());
        policy.exhaustRetries();
        assertFalse(policy.consumeRetry());
        // The delay starts at 2000 ms whatever the retry count.
        assertEquals(2000, policy.getDelay());
        for (int i = 0; i < 9; i++) policy.incrementAttempts();
        assertEquals(2000, policy.getDelay());
        policy.incrementAttempts();
        // The tenth attempt moves the delay to 5000 ms, where it stays however many attempts
        // follow.
        assertEquals(5000, policy.getDelay());
        for (int i = 0; i < 100; i++) policy.incrementAttempts();
        assertEquals(5000, policy.getDelay());
        policy.resetAttempts();
        assertEquals(0, policy.getAttempts());
    }

    @Test
    public void dateFormatsFormatAsWritten() {
        // 45_000_000 ns is 45 ms, which only the millisecond format shows, as .045.
        LocalDateTime t = LocalDateTime.of(2024, 3, 5, 9, 7, 2, 45_000_000);
        assertEquals("2024/03/05 09:07:02", DateFormats.yearFirstSlashDateTime().format(t));
        assertEquals("2024年3月5日 09:07:02", DateFormats.chineseDateTime().format(t));
        // The verbose form drops zero padding, so 09:07:02 prints as 9时7分2秒.
        assertEquals("2024年3月5日 9时7分2秒", DateFormats.chineseDateTimeVerbose().format(t));
        assertEquals("2024년3월5일", DateFormats.koreanDate().format(t));
        assertEquals("03/05/2024 09:07:02", DateFormats.monthFirstDateTime().format(t));
        assertEquals("05.03.2024", DateFormats.dotDayFirstDate().format(t));
        assertEquals("2024-03-05 09:07:02.045", DateFormats.isoDateTimeMillis().format(t));
        assertEquals("2024-03-05T09:07:02", DateFormats.isoDateTime().format(t));
    }
}
