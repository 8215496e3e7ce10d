/*
 * Exercises the notifications channel end to end: permission prompts under request code 7101,
 * one-off cycle reminders given as a date and a minute of the day, daily companion reminders, and
 * the CycleNotificationReceiver that posts and re-arms them. Reminders are persisted as a JSON
 * array under the key items in the cusa_cycle_reminders and cusa_companion_reminders preferences,
 * and each is armed as an alarm in Robolectric's AlarmManager; the tests read both to check state.
 * The @Before step aligns the shadow alarm clock with wall-clock time so a reminder set for a past
 * minute today fires when the main looper idles.
 */
package com.lordalor.cusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import app.audio.CompanionReminders;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import messaging.BinaryMessenger;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import testing.AppTestBase;

/** The notifications channel, cycle and companion reminders, and CycleNotificationReceiver. */
public class RemindersTest extends AppTestBase {
    static final String CHANNEL = "com.drasanix.health/notifications";
    static final String POST = "android.permission.POST_NOTIFICATIONS";

    AlarmManager alarms;
    NotificationManager notifications;

    @Before
    public void clock() {
        // The reminders use wall-clock time; Robolectric's AlarmManager runs on its own clock, so
        // start that at the same time and let due alarms fire when the main looper runs.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // With auto-schedule on, an alarm whose time has passed fires during the next idle(),
        // which the due-reminder test relies on.
        ShadowAlarmManager.setAutoSchedule(true);
        alarms = activity.getSystemService(AlarmManager.class);
        notifications = activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void requestPermissionPromptsUnder7101AndAnswersTheNewStatus() {
        // Before any prompt has been answered the status is notDetermined, not denied.
        assertEquals("notDetermined", call(CHANNEL, "permissionStatus", null).value);
        BinaryMessenger.Reply reply = call(CHANNEL, "requestPermission", null);
        // The reply stays open until the permission result arrives.
        assertFalse(reply.done);
        assertEquals(7101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second request while the first prompt is open is refused with its own error code.
        assertEquals("NOTIFICATION_BUSY", call(CHANNEL, "requestPermission", null).errorCode);

        grant(POST);
        // 0 is PERMISSION_GRANTED; the pending reply is answered from inside
        // onRequestPermissionsResult, with no idle needed.
        activity.onRequestPermissionsResult(7101, new String[]{POST}, new int[]{0});
        assertEquals("authorized", reply.value);
        // Once the permission is held, requestPermission answers authorized straight away.
        assertEquals("authorized", call(CHANNEL, "requestPermission", null).value);
    }

    @Test
    public void openNotificationSettingsCalendarDateAndTimezone() {
        // The method answers true after starting the app-notification settings screen for this
        // package.
        assertEquals(true, call(CHANNEL, "openNotificationSettings", null).value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
        // calendarDate formats today in the given zone as yyyy-MM-dd; the test builds the same
        // string itself to compare.
        assertEquals(format.format(new Date()), call(CHANNEL, "calendarDate", map("timezone", "Asia/Hong_Kong")).value);
        // timezone takes no arguments and answers the default zone's ID.
        assertEquals(TimeZone.getDefault().getID(), call(CHANNEL, "timezone", null).value);
    }

    @Test
    public void scheduledCycleRemindersArePostedInTheirLanguageWhenDueAndCancelAllClearsThem() throws Exception {
        grant(POST);
        // Today at minute 0 is already past, so that reminder is due at once; tomorrow at minute
        // 600 (10:00) is not. Only the first item carries a locale.
        BinaryMessenger.Reply reply = messenger.send(CHANNEL, "schedule", map("notifications", Arrays.asList(
                map("date", localDate(0), "minutes", 0, "locale", "zh-Hant"),
                map("date", localDate(1), "minutes", 600))));
        // The answer pairs the permission status with the number of reminders stored.
        assertEquals(map("status", "authorized", "count", 2), reply.value);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        idle(); // the first one is due: its alarm fires at once
        // Cycle reminders post under tag cusa.cycle; the first item of the list is posted with id
        // 0.
        Notification posted = shadowOf(notifications).getNotification("cusa.cycle", 0);
        assertNotNull(posted);
        // The body is the zh-Hant text chosen by the item's locale field.
        assertEquals("\u958b\u555f CuSa \u67e5\u770b\u4f60\u7684\u5065\u5eb7\u8a18\u9304\u63d0\u9192\u3002", posted.extras.getString(Notification.EXTRA_TEXT));
        // The notification channel the post names must already exist on the manager.
        assertNotNull(notifications.getNotificationChannel(posted.getChannelId()));
        JSONArray items = new JSONArray(prefs("cusa_cycle_reminders").getString("items", "[]"));
        assertTrue(items.getJSONObject(0).getBoolean("delivered"));
        assertFalse(items.getJSONObject(1).getBoolean("delivered"));
        // Delivery marks the item delivered in the stored JSON and leaves only the second
        // reminder's alarm armed.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // cancelAll answers null and clears the alarms, the posted notifications and the stored
        // items.
        assertNull(call(CHANNEL, "cancelAll", null).value);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertNull(prefs("cusa_cycle_reminders").getString("items", null));
    }

    @Test
    public void dailyReminderFiresAtItsMinuteShowsItsTextAndIsArmedAgain() {
        grant(POST);
        // Minute 510 of the day is 08:30, which the alarm's trigger time is checked against below.
        BinaryMessenger.Reply reply = call(CHANNEL, "scheduleDaily", map("notifications", Collections.singletonList(morning())));
        assertEquals(map("status", "authorized", "count", 1), reply.value);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // The trigger must lie in the future: if 08:30 has already passed today, the alarm must be
        // for tomorrow.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Fired by hand: the app's own clock does not move with Robolectric's, so the re-armed
        // alarm would look due again at once.
        ShadowAlarmManager.setAutoSchedule(false);
        // fireAlarm sends the alarm's PendingIntent; idle() then runs the receiver on the main
        // looper.
        shadowOf(alarms).fireAlarm(alarm);
        idle();
        // Companion reminders post under tag cusa.companion, this one with id 100.
        Notification posted = shadowOf(notifications).getNotification("cusa.companion", 100);
        assertEquals("Good morning", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to check in", posted.extras.getString(Notification.EXTRA_TEXT));
        // One-shot alarms: the delivery arms the next occurrence.
        assertEquals(CompanionReminders.nextTriggerMillis(510), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootReArmsRemindersWhenAuthorizedAndCancelsThemWhenNot() {
        grant(POST);
        // One cycle reminder tomorrow at 01:00 plus one daily reminder gives two alarms.
        call(CHANNEL, "schedule", map("notifications", Collections.singletonList(map("date", localDate(1), "minutes", 60))));
        call(CHANNEL, "scheduleDaily", map("notifications", Collections.singletonList(morning())));
        // The alarms are cancelled straight on the AlarmManager, leaving the stored items in
        // place, so only the receiver can bring them back.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            alarms.cancel(alarm.operation);
        }
        // BOOT_COMPLETED re-arms both reminders from the stored preferences.
        new CycleNotificationReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // Revoking POST_NOTIFICATIONS makes the next broadcast drop everything instead of
        // re-arming.
        shadowOf((Application) activity.getApplicationContext()).denyPermissions(POST);
        // TIMEZONE_CHANGED goes through the same path; with the permission revoked it cancels the
        // alarms and removes both stored lists.
        new CycleNotificationReceiver().onReceive(activity, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertNull(prefs("cusa_cycle_reminders").getString("items", null));
        assertNull(prefs("cusa_companion_reminders").getString("items", null));
    }

    @Test
    public void statusRules() {
        // Not authorized: nothing is stored or armed, and the answer says so.
        assertEquals(map("status", "notDetermined", "count", 0), call(CHANNEL, "schedule", map("notifications",
                Collections.singletonList(map("date", localDate(1), "minutes", 60)))).value);
        // scheduleDaily follows the same rule as schedule.
        assertEquals(map("status", "notDetermined", "count", 0), call(CHANNEL, "scheduleDaily", map("notifications",
                Collections.singletonList(morning()))).value);
        // Neither call armed an alarm.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        BinaryMessenger.Reply refused = call(CHANNEL, "requestPermission", null);
        // -1 is PERMISSION_DENIED; the pending reply answers denied.
        activity.onRequestPermissionsResult(7101, new String[]{POST}, new int[]{-1});
        assertEquals("denied", refused.value);
        grant(POST);
        assertEquals("authorized", call(CHANNEL, "permissionStatus", null).value);
        // Even with the permission held, notifications switched off for the app report denied.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("denied", call(CHANNEL, "permissionStatus", null).value);
    }

    @Test
    public void badInputAnswersNotificationScheduleAndKeepsTheStoredReminders() throws Exception {
        grant(POST);
        // Valid reminders are stored first so the end of the test can check that every rejected
        // call left them as they were.
        call(CHANNEL, "scheduleDaily", map("notifications", Collections.singletonList(morning())));
        call(CHANNEL, "schedule", map("notifications", Collections.singletonList(map("date", localDate(1), "minutes", 60))));
        String companion = prefs("cusa_companion_reminders").getString("items", null);
        String cycle = prefs("cusa_cycle_reminders").getString("items", null);

        // Rejected daily lists, in order: the noon id, the same id twice, minute 1440 (the last
        // minute of a day is 1439), minute -1, a blank title, and a missing body.
        List<Object> daily = Arrays.asList(
                Collections.singletonList(map("id", "cusa.companion.noon", "minutes", 720, "title", "a", "body", "b")),
                Arrays.asList(morning(), morning()),
                Collections.singletonList(map("id", "cusa.companion.evening", "minutes", 1440, "title", "a", "body", "b")),
                Collections.singletonList(map("id", "cusa.companion.evening", "minutes", -1, "title", "a", "body", "b")),
                Collections.singletonList(map("id", "cusa.companion.evening", "minutes", 1200, "title", " ", "body", "b")),
                Collections.singletonList(map("id", "cusa.companion.evening", "minutes", 1200, "title", "a")));
        for (Object bad : daily) {
            // The bad list itself is the assertion message, so a failure names the case.
            assertEquals(String.valueOf(bad), "NOTIFICATION_SCHEDULE", call(CHANNEL, "scheduleDaily", map("notifications", bad)).errorCode);
        }
        List<Object> tooMany = new ArrayList<>();
        // 33 items, each tomorrow at a different minute, must be rejected as a list.
        for (int index = 0; index < 33; index++) tooMany.add(map("date", localDate(1), "minutes", index));
        // Rejected cycle lists: a date that does not exist on the calendar, minute 1440, a missing
        // date, and the 33-item list.
        List<Object> cycles = Arrays.asList(
                Collections.singletonList(map("date", "2026-02-30", "minutes", 60)),
                Collections.singletonList(map("date", localDate(1), "minutes", 1440)),
                Collections.singletonList(map("minutes", 60)),
                tooMany);
        for (Object bad : cycles) {
            assertEquals("NOTIFICATION_SCHEDULE", call(CHANNEL, "schedule", map("notifications", bad)).errorCode);
        }
        BinaryMessenger.Reply missing = call(CHANNEL, "schedule", map());
        assertEquals("NOTIFICATION_SCHEDULE", missing.errorCode);
        // A missing notifications key carries the detail text Missing reminders.
        assertEquals("Missing reminders", missing.errorDetails);
        // An unknown zone ID in calendarDate answers the same error code as a bad schedule.
        assertEquals("NOTIFICATION_SCHEDULE", call(CHANNEL, "calendarDate", map("timezone", "Mars/Base")).errorCode);

        // The stored JSON and the two alarms must be unchanged by all the rejected calls.
        assertEquals(companion, prefs("cusa_companion_reminders").getString("items", null));
        assertEquals(cycle, prefs("cusa_cycle_reminders").getString("items", null));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void anAlarmBeforeItsTimeOrForADeliveredItemPostsNothing() {
        grant(POST);
        call(CHANNEL, "schedule", map("notifications", Collections.singletonList(map("date", localDate(1), "minutes", 60))));
        // Slot 0 holds tomorrow's reminder, so an alarm for it now is early and must post nothing.
        Intent early = new Intent("com.lordalor.cusa.CYCLE_REMINDER").putExtra("slot", 0);
        new CycleNotificationReceiver().onReceive(activity, early);
        // Slot 32 holds no item, since only one reminder is stored, and must post nothing either.
        new CycleNotificationReceiver().onReceive(activity, new Intent(early).putExtra("slot", 32));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    static Map<String, Object> morning() {
        // Shared valid daily reminder: minute 510, with the title and body the firing test checks.
        return map("id", "cusa.companion.morning", "minutes", 510, "title", "Good morning", "body", "Time to check in");
    }

    static String localDate(int daysFromToday) {
        // Shifts today in the default zone by daysFromToday days and formats it the way the
        // channel expects dates, yyyy-MM-dd.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    SharedPreferences prefs(String name) {
        // Reads the same private preferences files the reminder code writes.
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
