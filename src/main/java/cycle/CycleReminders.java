package cycle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lordalor.cusa.CycleNotificationReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot cycle reminders backed by Android alarms, and the notification permission status and
 * channel that both reminder kinds use. Items are kept as a JSON array so CycleNotificationReceiver
 * can post them and re-arm them after a reboot; an item's index is its alarm slot, 0 to 31.
 */
public final class CycleReminders {
    private static final String PREFERENCES = "cusa_cycle_reminders";
    private static final String KEY_REMINDERS = "items";
    private static final String ACTION = "com.lordalor.cusa.CYCLE_REMINDER";
    private static final int SLOTS = 32;
    private static final String CHANNEL_ID = "cusa.reminders";

    private CycleReminders() {
    }

    /**
     * "authorized" when the app may post notifications. Otherwise "notDetermined" until
     * requestPermission has shown the prompt (the "requested" flag), and "denied" after.
     */
    public static String authorizationStatus(Context context) {
        boolean granted = Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        if (granted && context.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            return "authorized";
        }
        boolean requested = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("requested", false);
        return granted || requested ? "denied" : "notDetermined";
    }

    /** Creates the reminder channel, or renames it, in the language of the tag (zh or English). */
    public static void setLocale(Context context, String languageTag) {
        if (Build.VERSION.SDK_INT >= 26) {
            String name = languageTag.startsWith("zh") ? "\u5065\u5eb7\u63d0\u9192" : "Health reminders";
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** A builder on the reminder channel (Android 8 and later), creating the channel if needed. */
    public static Notification.Builder notificationBuilder(Context context) {
        if (context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL_ID) == null) {
            setLocale(context, Locale.getDefault().toLanguageTag());
        }
        return new Notification.Builder(context, CHANNEL_ID);
    }

    /** The local time an item is due: its "date" (yyyy-MM-dd) at "minutes" after midnight. */
    public static long reminderTimeMillis(JSONObject item) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(item.getString("date")));
        int minutes = item.getInt("minutes");
        calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
        calendar.set(Calendar.MINUTE, minutes % 60);
        return calendar.getTimeInMillis();
    }

    /**
     * Replaces the reminders with notifications, each {date, minutes[, locale]}. Every item is
     * checked before anything is touched; they are saved and armed only when authorized.
     */
    public static Map schedule(Context context, List notifications) throws JSONException, ParseException {
        if (notifications.size() > SLOTS) {
            throw new IllegalArgumentException("Expected at most 32 reminders");
        }
        String languageTag = Locale.getDefault().toLanguageTag();
        JSONArray items = new JSONArray();
        for (Object value : notifications) {
            Map notification = value instanceof Map ? (Map) value : null;
            Object date = notification == null ? null : notification.get("date");
            Object minutes = notification == null ? null : notification.get("minutes");
            if (!(date instanceof String) || !(minutes instanceof Number)) {
                throw new IllegalStateException("Missing reminder time");
            }
            int minute = ((Number) minutes).intValue();
            if (minute < 0 || minute >= 1440) {
                throw new IllegalArgumentException("Invalid reminder time");
            }
            Object locale = notification.get("locale");
            JSONObject item = new JSONObject().put("date", date).put("minutes", minute)
                    .put("locale", locale instanceof String ? locale : languageTag).put("delivered", false);
            try {
                reminderTimeMillis(item);
            } catch (ParseException error) {
                throw new IllegalArgumentException("Invalid reminder date");
            }
            items.put(item);
        }
        cancelAll(context);
        String status = authorizationStatus(context);
        if (!status.equals("authorized") || items.length() == 0) {
            return MapsKt.mapOf(new Pair[]{new Pair("status", status), new Pair("count", 0)});
        }
        setLocale(context, languageTag);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.edit().putString(KEY_REMINDERS, items.toString()).commit()) {
            throw new IllegalStateException("Unable to save reminders");
        }
        try {
            rescheduleAll(context, items);
        } catch (Exception error) {
            cancelAll(context);
            throw error;
        }
        return MapsKt.mapOf(new Pair[]{new Pair("status", status), new Pair("count", items.length())});
    }

    /** Arms one alarm per item not yet delivered; one already due fires at once. */
    public static void rescheduleAll(Context context, JSONArray items) throws JSONException, ParseException {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        for (int slot = 0; slot < Math.min(items.length(), SLOTS); slot++) {
            JSONObject item = items.getJSONObject(slot);
            if (!item.optBoolean("delivered")) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderTimeMillis(item),
                        reminderIntent(context, slot, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    /** Cancels every slot's alarm and notification and removes the items; "requested" stays. */
    public static void cancelAll(Context context) {
        boolean saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove(KEY_REMINDERS).commit();
        for (int slot = 0; slot < SLOTS; slot++) {
            PendingIntent intent = reminderIntent(context, slot, PendingIntent.FLAG_NO_CREATE);
            if (intent != null) {
                context.getSystemService(AlarmManager.class).cancel(intent);
                intent.cancel();
            }
            context.getSystemService(NotificationManager.class).cancel("cusa.cycle", slot);
        }
        if (!saved) {
            throw new IllegalStateException("Unable to clear reminders");
        }
    }

    /** Request code = slot (0 to 31), apart from the companion codes from 100. */
    private static PendingIntent reminderIntent(Context context, int slot, int flag) {
        return PendingIntent.getBroadcast(context, slot, new Intent(context,
                        CycleNotificationReceiver.class).setAction(ACTION).putExtra("slot", slot),
                flag | PendingIntent.FLAG_IMMUTABLE);
    }
}
