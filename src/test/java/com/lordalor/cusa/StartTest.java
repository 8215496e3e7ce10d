/*
 * Covers three small channels through the test messenger: the window channel that toggles
 * FLAG_KEEP_SCREEN_ON, the Bluetooth settings channel that starts the system screen, and the
 * birth-date channel that shows a DatePickerDialog and answers when it closes. Each call returns a
 * Reply whose done, value and errorCode fields are checked directly, or after idle() runs the main
 * looper for dialog results.
 */
package com.lordalor.cusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.Arrays;

import messaging.BinaryMessenger;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testing.AppTestBase;

public class StartTest extends AppTestBase {
    static final String WINDOW = "com.drasanix.health/window";
    static final String BLUETOOTH = "com.drasanix.health/bluetooth_settings";
    static final String BIRTH_DATE = "com.drasanix.health/birth_date";

    @Test
    public void keepAwakeSetsAndClearsTheWindowFlag() {
        BinaryMessenger.Reply on = call(WINDOW, "keepAwake", map("enabled", true));
        assertTrue(on.done);
        assertNull(on.value);
        // Only the keep-screen-on bit is tested, since other window flags may be set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call(WINDOW, "keepAwake", map("enabled", false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void openBluetoothSettingsStartsTheSettingsScreenOrReportsItMissing() {
        BinaryMessenger.Reply reply = call(BLUETOOTH, "openBluetoothSettings", null);
        assertTrue(reply.done);
        assertNull(reply.errorCode);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // checkActivities(true) makes startActivity fail when no activity resolves the intent,
        // which the channel must report as BLUETOOTH_SETTINGS_UNAVAILABLE.
        shadowOf((Application) activity.getApplicationContext()).checkActivities(true);
        assertEquals("BLUETOOTH_SETTINGS_UNAVAILABLE", call(BLUETOOTH, "openBluetoothSettings", null).errorCode);
    }

    @Test
    public void pickBirthDateAnswersThePickedDateOnClose() {
        // The date list is year, month counted from 1, and day.
        BinaryMessenger.Reply reply = call(BIRTH_DATE, "pickBirthDate", map("date", Arrays.asList(1990, 5, 12), "language", "zh-Hant"));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(1990, dialog.getDatePicker().getYear());
        // DatePicker months run 0 to 11, so month 5 from the call shows as 4.
        assertEquals(4, dialog.getDatePicker().getMonth());
        assertEquals(12, dialog.getDatePicker().getDayOfMonth());
        // The picker's maximum date must not be later than now, so a future birth date cannot be
        // picked.
        assertTrue(dialog.getDatePicker().getMaxDate() <= System.currentTimeMillis());

        // While a picker is open, a second call answers null at once and leaves the first reply
        // waiting.
        BinaryMessenger.Reply second = call(BIRTH_DATE, "pickBirthDate", map("date", Arrays.asList(2000, 1, 1), "language", "en"));
        assertTrue(second.done);
        assertNull(second.value);
        assertTrue(!reply.done);

        dialog.updateDate(1991, 6, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's month 6 goes back out as 7, the inverse of the shift on the way in.
        assertEquals(Arrays.asList(1991, 7, 20), reply.value);
    }

    @Test
    public void pickBirthDateCancelledAnswersNullAndBadArgumentsAnswerInvalidDate() {
        BinaryMessenger.Reply reply = call(BIRTH_DATE, "pickBirthDate", map("date", Arrays.asList(1990, 5, 12), "language", "en"));
        // Cancelling instead of pressing OK must answer null.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(reply.done);
        assertNull(reply.value);

        // Both date and language are required; either one missing answers INVALID_DATE.
        assertEquals("INVALID_DATE", call(BIRTH_DATE, "pickBirthDate", map("language", "en")).errorCode);
        assertEquals("INVALID_DATE", call(BIRTH_DATE, "pickBirthDate", map("date", Arrays.asList(1990, 5, 12))).errorCode);
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Each channel here, plus the notifications channel, must answer notImplemented for an
        // unknown method name.
        for (String channel : new String[]{WINDOW, BLUETOOTH, BIRTH_DATE, "com.drasanix.health/notifications"}) {
            assertTrue(channel, call(channel, "noSuchMethod", null).notImplemented);
        }
    }
}
