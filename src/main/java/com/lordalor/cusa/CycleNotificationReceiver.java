/*
 * Handles three groups of broadcasts: cycle reminder alarms, companion reminder alarms, and system
 * events for boot, package replacement, and clock or time zone changes. A cycle reminder is read
 * by slot from a JSON array in the "cusa_cycle_reminders" preferences, shown once and then marked
 * delivered in that same array. A companion reminder is matched by id from
 * CompanionReminders.reminderIds against the "cusa_companion_reminders" array, shown, and then
 * re-armed for its next trigger. System events re-arm both groups when CycleReminders reports
 * "authorized", and cancel them when it does not. Each branch catches its own exceptions, so
 * onReceive always returns normally.
 */
package com.lordalor.cusa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import cycle.CycleReminders;

import hk.com.veriphys.cusa.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.CompanionReminders;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class CycleNotificationReceiver extends BroadcastReceiver {
    /**
     * Dispatches on the intent action; any action not matched here is ignored.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent.getAction(), "com.lordalor.cusa.CYCLE_REMINDER")) {
            // A missing extra defaults to -1 and fails the check, and the upper bound limits cycle
            // slots to 0 through 31, so slot 32 is dropped silently.
            int slot = intent.getIntExtra("slot", -1);
            if (slot >= 0 && slot < 32 && CycleReminders.authorizationStatus(context).equals("authorized")) {
                try {
                    SharedPreferences preferences = context.getSharedPreferences("cusa_cycle_reminders", Context.MODE_PRIVATE);
                    // An absent key parses as an empty array, and optJSONObject returns null past
                    // the end, so slot 5 in a three-item list shows nothing.
                    JSONArray reminders = new JSONArray(preferences.getString("items", "[]"));
                    JSONObject reminder = reminders.optJSONObject(slot);
                    // A reminder is shown only if it exists, is not yet delivered, and its
                    // scheduled time has passed, so an alarm that fires twice or early raises no
                    // second or premature notification.
                    if (reminder != null && !reminder.optBoolean("delivered") && CycleReminders.reminderTimeMillis(reminder) <= System.currentTimeMillis()) {
                        // A reminder with no stored locale falls back to "en", which selects the
                        // English body below.
                        String locale = reminder.optString("locale", "en");
                        CycleReminders.setLocale(context, locale);
                        // Request code 0 keeps this launch intent separate from the companion
                        // branch, which uses 1; FLAG_UPDATE_CURRENT reuses one PendingIntent per
                        // request code.
                        PendingIntent launchIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        // From API 26 the builder comes from CycleReminders.notificationBuilder;
                        // older releases use a plain builder.
                        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? CycleReminders.notificationBuilder(context) : new Notification.Builder(context);
                        // The match is case-sensitive. "zh-Hant-TW" or "zh_HK" selects the first
                        // text and "zh-CN" the second; "en-HK" contains "HK" but does not start
                        // with "zh", so it gets English.
                        boolean traditional = StringsKt.contains(locale, "Hant", false) || StringsKt.contains(locale, "TW", false) || StringsKt.contains(locale, "HK", false);
                        String body;
                        if (locale.startsWith("zh") && traditional) {
                            body = "\u958b\u555f CuSa \u67e5\u770b\u4f60\u7684\u5065\u5eb7\u8a18\u9304\u63d0\u9192\u3002";
                        } else if (locale.startsWith("zh")) {
                            body = "\u6253\u5f00 CuSa \u67e5\u770b\u4f60\u7684\u5065\u5eb7\u8bb0\u5f55\u63d0\u9192\u3002";
                        } else {
                            body = "Open CuSa to view your health record reminder.";
                        }
                        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                        // VISIBILITY_PRIVATE keeps the text off a secure lock screen, and
                        // auto-cancel dismisses the notification when it is tapped.
                        Notification notification = builder.setSmallIcon(R.drawable.ic_health_reminder).setContentTitle("CuSa").setContentText(body).setContentIntent(launchIntent).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
                        // Tag "cusa.cycle" plus the slot id means a repeat for the same slot
                        // replaces the earlier notification, not stacks.
                        notificationManager.notify("cusa.cycle", slot, notification);
                        // The flag is written into the parsed array, and the whole array is saved
                        // back. If anything throws before this line, the reminder stays
                        // undelivered and can show again later.
                        reminder.put("delivered", true);
                        preferences.edit().putString("items", reminders.toString()).apply();
                    }
                }
                catch (Exception ignored) {
                    // Ignore
                }
            }
        } else if (Intrinsics.areEqual(intent.getAction(), "com.lordalor.cusa.COMPANION_REMINDER")) {
            int slot = intent.getIntExtra("slot", -1);
            // The slot indexes this in-memory id list, not the stored array, so the two must agree
            // on order.
            ArrayList companionIds = CompanionReminders.reminderIds;
            if (slot >= 0) {
                try {
                    // Slot 3 with only three ids is out of range and does nothing.
                    if (slot < companionIds.size() && CycleReminders.authorizationStatus(context).equals("authorized")) {
                        JSONArray reminders = new JSONArray(context.getSharedPreferences("cusa_companion_reminders", Context.MODE_PRIVATE).getString("items", "[]"));
                        // Every stored entry is copied into a list; getJSONObject throws on a
                        // non-object entry, which abandons the whole branch through the catch.
                        IntRange indices = RangesKt.until(0, reminders.length());
                        JSONObject reminder;
                        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                        Iterator indexIterator = indices.iterator();

                        while (indexIterator.hasNext()) {
                            int index = ((IntIterator) indexIterator).nextInt();
                            list.add(reminders.getJSONObject(index));
                        }

                        // The first entry whose "id" equals the slot's id wins. getString throws
                        // if an entry has no "id", and the catch absorbs it.
                        Object found = null;
                        Iterator listIterator = list.iterator();

                        while (listIterator.hasNext()) {
                            Object element = listIterator.next();
                            JSONObject item = (JSONObject) element;
                            if (Intrinsics.areEqual(item.getString("id"), companionIds.get(slot))) {
                                found = element;
                                break;
                            }
                        }

                        reminder = (JSONObject) found;
                        // With no matching entry, nothing is shown and no next alarm is set, so
                        // that slot's alarm chain ends here.
                        if (reminder == null) {
                            return;
                        }

                        PendingIntent launchIntent = PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? CycleReminders.notificationBuilder(context) : new Notification.Builder(context);
                        NotificationManager systemService = context.getSystemService(NotificationManager.class);
                        Notification notification = builder.setSmallIcon(R.drawable.ic_health_reminder).setContentTitle(reminder.getString("title")).setContentText(reminder.getString("body")).setContentIntent(launchIntent).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
                        // Companion notification ids are offset by 100 under their own tag, so
                        // slot 2 posts id 102.
                        systemService.notify("cusa.companion", slot + 100, notification);
                        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
                        // setAndAllowWhileIdle is one-shot and may fire in Doze, so each delivery
                        // sets the next time from the stored "minutes" value; a throw here stops
                        // the repetition.
                        long triggerAt = CompanionReminders.nextTriggerMillis(reminder.getInt("minutes"));
                        PendingIntent reminderIntent = CompanionReminders.reminderIntent(context, slot, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, reminderIntent);
                    }
                }
                catch (Exception ignored) {
                    // Ignore
                }
            }
        } else if (SetsKt.setOf(new String[] { "android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED" }).contains(intent.getAction())) {
            try {
                // Without authorization, every stored cycle alarm is cancelled and the stored list
                // is left as it is.
                if (!CycleReminders.authorizationStatus(context).equals("authorized")) {
                    CycleReminders.cancelAll(context);
                } else {
                    JSONArray reminders = new JSONArray(context.getSharedPreferences("cusa_cycle_reminders", Context.MODE_PRIVATE).getString("items", "[]"));
                    CycleReminders.rescheduleAll(context, reminders);
                }
            }
            catch (JSONException | ParseException unreadable) {
                // A stored cycle list that cannot be parsed is erased, so later runs read "[]".
                context.getSharedPreferences("cusa_cycle_reminders", Context.MODE_PRIVATE).edit().remove("items").apply();
            }
            catch (Exception ignored) {
                // A failure to arm the alarms keeps the list for the next boot or clock change.
            }
            // This is a separate try, so companion reminders are restored or cancelled even if the
            // cycle step above failed.
            try {
                if (CycleReminders.authorizationStatus(context).equals("authorized")) {
                    CompanionReminders.restoreReminders(context);
                } else {
                    CompanionReminders.cancelReminders(context);
                }
            }
            catch (Exception ignored) {
                // Ignore
            }
        }
    }
}
