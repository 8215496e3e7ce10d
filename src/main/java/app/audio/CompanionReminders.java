/*
 * Validates and stores up to twelve daily reminders, each bound to a fixed slot, and arms one
 * AlarmManager alarm per stored reminder. scheduleReminders checks every item before changing
 * anything. It then cancels all existing reminders, saves the new list as JSON in shared
 * preferences and calls restoreReminders to arm alarms from that saved list. restoreReminders can
 * also be called on its own to rearm from storage, and cancelReminders clears the stored list,
 * pending alarms and posted notifications for every slot. A slot is an index into reminderIds and
 * fixes both the broadcast request code and the notification id.
 */
package app.audio;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lordalor.cusa.CycleNotificationReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cycle.CycleReminders;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import util.Logger;

/** Daily companion check-in reminders backed by Android alarms. */
public abstract class CompanionReminders {
    private static final String PREFERENCES = "cusa_companion_reminders";
    private static final String KEY_REMINDERS = "items";
    private static final String ACTION = "com.lordalor.cusa.COMPANION_REMINDER";
    /**
     * Added to a slot index to give broadcast request codes 100 to 111, one per slot.
     */
    private static final int BASE_REQUEST_CODE = 100;

    /**
     * Twelve ids: the two presets at slots 0 and 1, then custom.0 to custom.9 at slots 2 to 11, so
     * custom.3 maps to slot 5.
     */
    public static final ArrayList<String> reminderIds;

    static {
        List<String> presetIds = CollectionsKt.listOf(new String[]{"cusa.companion.morning", "cusa.companion.evening"});
        ArrayList<String> customIds = new ArrayList<>(10);
        for (int index = 0; index < 10; index++) {
            customIds.add("cusa.companion.custom." + index);
        }
        reminderIds = new ArrayList<>(CollectionsKt.plus(presetIds, customIds));
    }

    /**
     * Returns null after logging on the first invalid item, before stored data or alarms are
     * touched; otherwise returns a map of the authorization status and the number of reminders
     * armed.
     */
    public static Map scheduleReminders(Context context, List values)
            throws JSONException {
        // Dereferencing context makes a null context fail with NullPointerException before any
        // work is done.
        context.getClass();
        if (values.size() > reminderIds.size()) {
            Logger.reportInvalid("Expected at most twelve reminders");
            return null;
        }
        Set<String> seenIds = new LinkedHashSet<>();
        List<JSONObject> output = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));
        for (Object value : values) {
            Map item = (Map) value;
            Object idValue = item.get("id");
            String id = idValue instanceof String ? (String) idValue : null;
            if (id == null) {
                Logger.reportError("Missing reminder id");
                return null;
            }
            // The id must be one of the twelve known ids, and seenIds.add returns false on a
            // repeat, so each slot is used at most once.
            if (!reminderIds.contains(id) || !seenIds.add(id)) {
                Logger.reportInvalid("Invalid reminder id");
                return null;
            }
            Object minutesValue = item.get("minutes");
            Number minutesNumber = minutesValue instanceof Number ? (Number) minutesValue : null;
            if (minutesNumber == null) {
                Logger.reportError("Missing minutes");
                return null;
            }
            // Any Number is accepted and truncated, so 90.7 becomes 90, meaning 01:30; valid
            // values run from 0 to 1439 minutes after midnight.
            int minutes = minutesNumber.intValue();
            if (minutes < 0 || minutes >= 1440) {
                Logger.reportInvalid("Invalid reminder time");
                return null;
            }
            Object titleValue = item.get("title");
            String title = titleValue instanceof String ? (String) titleValue : null;
            if (title == null) {
                Logger.reportError("Missing title");
                return null;
            }
            Object bodyValue = item.get("body");
            String body = bodyValue instanceof String ? (String) bodyValue : null;
            if (body == null) {
                Logger.reportError("Missing body");
                return null;
            }
            // Both texts must contain non-whitespace and be at most 200 characters long.
            if (StringsKt.isBlank(title) || StringsKt.isBlank(body) || title.length() > 200 || body.length() > 200) {
                Logger.reportInvalid("Invalid text");
                return null;
            }
            output.add(new JSONObject().put("id", id).put("minutes", minutes).put("title", title).put("body", body));
        }

        // Existing reminders are cleared even when nothing new gets armed, so an empty list or a
        // missing permission leaves no reminders at all.
        cancelReminders(context);
        String status = CycleReminders.authorizationStatus(context);
        // Only an authorized status with at least one item saves and arms; every other case
        // returns a count of 0.
        if (status.equals("authorized") && !output.isEmpty()) {
            String languageTag = Locale.getDefault().toLanguageTag();
            CycleReminders.setLocale(context, languageTag);
            // commit writes synchronously and reports failure, which ends the call before any
            // alarm is set.
            boolean saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REMINDERS, new JSONArray(output).toString()).commit();
            if (!saved) {
                Logger.reportError("Unable to save reminders");
                return null;
            }
            // If arming fails, everything saved and armed so far is cancelled and the exception is
            // rethrown to the caller.
            try {
                restoreReminders(context);
            } catch (Exception error) {
                cancelReminders(context);
                throw error;
            }
            Pair statusPair = new Pair("status", status);
            Pair countPair = new Pair("count", output.size());
            return MapsKt.mapOf(new Pair[]{statusPair, countPair});
        }
        Pair statusPair = new Pair("status", status);
        Pair countPair = new Pair("count", 0);
        return MapsKt.mapOf(new Pair[]{statusPair, countPair});
    }

    /**
     * Arms one alarm per stored item. With nothing stored, the default empty array arms none; ids
     * outside reminderIds are skipped, and malformed JSON throws JSONException.
     */
    public static void restoreReminders(Context context) throws JSONException {
        context.getClass();
        JSONArray values = new JSONArray(context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE).getString(KEY_REMINDERS, "[]"));
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.getJSONObject(index);
            int slot = reminderIds.indexOf(item.getString("id"));
            if (slot >= 0) {
                AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
                // FLAG_UPDATE_CURRENT reuses the slot's PendingIntent, so rearming a slot replaces
                // its earlier alarm rather than adding a second one.
                alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        nextTriggerMillis(item.getInt("minutes")),
                        reminderIntent(context, slot, PendingIntent.FLAG_UPDATE_CURRENT)
                );
            }
        }
    }

    /**
     * Walks all twelve slots regardless of what was stored, so alarms and notifications for any
     * slot are cleared.
     */
    public static void cancelReminders(Context context) {
        context.getClass();
        boolean saved = context.getSharedPreferences(
                PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY_REMINDERS).commit();
        for (int slot = 0; slot < reminderIds.size(); slot++) {
            // FLAG_NO_CREATE returns null when no PendingIntent exists for the slot, so only
            // alarms that were set get cancelled; cancelling the PendingIntent as well makes later
            // lookups return null.
            PendingIntent intent = reminderIntent(context, slot, PendingIntent.FLAG_NO_CREATE);
            if (intent != null) {
                context.getSystemService(AlarmManager.class).cancel(intent);
                intent.cancel();
            }
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // Notification ids use the same slot plus 100 numbering as the request codes.
            nm.cancel("cusa.companion", slot + 100);

        }
        // A failed commit is only logged, and only after the alarms and notifications have already
        // been cancelled.
        if (!saved) {
            Logger.reportError("Unable to clear reminders");
        }
    }

    /**
     * Returns the next local time at the given minutes past midnight that is at least one second
     * ahead. For 450 at 07:29:59.500, 07:30:00.000 falls within that second, so the alarm moves to
     * 07:30 the next day.
     */
    public static long nextTriggerMillis(int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis() + 1_000L) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    public static PendingIntent reminderIntent(Context context, int slot, int flag) {
        // The request code keeps slots apart, since intents that differ only in extras match the
        // same PendingIntent; FLAG_IMMUTABLE is always added to the caller's flag.
        return PendingIntent.getBroadcast(context, BASE_REQUEST_CODE + slot, new Intent(context,
                        CycleNotificationReceiver.class).setAction(ACTION).putExtra("slot", slot),
                flag | PendingIntent.FLAG_IMMUTABLE);
    }

}
