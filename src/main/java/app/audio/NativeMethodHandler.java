/*
 * Answers platform method calls for several channels, chosen by type: 0 toggles keep-screen-on, 1
 * opens Bluetooth settings, 2 shows a birth date picker, and any other value handles notification
 * permission, calendar and reminder calls. Each branch replies once per call, and unknown method
 * names get notImplemented. The birth date picker replies later from its dismiss listener, and
 * requestPermission may park its reply in activity.pendingCallback instead of answering at once.
 * In the last branch every exception is turned into a NOTIFICATION_SCHEDULE error.
 */
package app.audio;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lordalor.cusa.MainActivity;

import hk.com.veriphys.cusa.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import cycle.CycleReminders;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import messaging.MethodCallHandler;

import methodcall.MethodCall;

import reply.ResultCallback;

/** Native plugin channel handlers */
public final class NativeMethodHandler implements MethodCallHandler {
    /**
     * Selects which channel's methods this handler serves; any value other than 0, 1 or 2 uses the
     * notification branch.
     */
    public final int type;
    public final MainActivity activity;

    public NativeMethodHandler(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, ResultCallback result) {
        switch (type) {
            case 0: {
                switch (call.method) {
                    case "keepAwake": {
                        final Object value = call.argument("enabled");
                        // Only Boolean.TRUE turns the flag on; false, a missing argument or any
                        // other value clears it.
                        if (Intrinsics.areEqual(value, Boolean.TRUE)) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        result.success(null);
                        break;
                    }
                    default: {
                        result.notImplemented();
                    }
                }
                break;
            }
            case 1: {
                switch (call.method) {
                    case "openBluetoothSettings": {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            result.success(null);
                        }
                        catch (final Exception error) {
                            // If the settings screen cannot be started, the error is passed back
                            // with its message as the details.
                            result.error("BLUETOOTH_SETTINGS_UNAVAILABLE", null, error.getMessage());
                        }
                        break;
                    }
                    default: {
                        result.notImplemented();
                    }
                }
                break;
            }
            case 2:
                switch (call.method) {
                    case "pickBirthDate": {
                        final List<?> date = (List<?>) call.argument("date");
                        final String language = (String) call.argument("language");
                        // Expects [year, month 1 to 12, day] and a language tag; non-number
                        // entries throw ClassCastException, which this branch does not catch.
                        if (date == null || date.size() != 3 || language == null) {
                            result.error("INVALID_DATE", null, "Missing initial date");
                            break;
                        }
                        // While a picker is open, a second request replies null at once; the open
                        // dialog still answers its own caller.
                        if (activity.datePickerDialog != null) {
                            result.success(null);
                            break;
                        }
                        // The locale override makes the picker's labels follow the requested
                        // language instead of the device language.
                        final ContextThemeWrapper dialogContext = new ContextThemeWrapper(activity, R.style.CusaBirthDateDialog);
                        Configuration configuration = new Configuration();
                        Locale locale = Locale.forLanguageTag(language);
                        configuration.setLocale(locale);
                        dialogContext.applyOverrideConfiguration(configuration);
                        // Shared by the set and dismiss listeners; it stays null unless a date is
                        // set.
                        final Ref.ObjectRef dateSelection = new Ref.ObjectRef();
                        final DatePickerDialog dpd = new DatePickerDialog(dialogContext,
                            R.style.CusaBirthDateDialog,
                             new BirthDateSetListener(dateSelection), ((Number) date.get(0)).intValue(),
                             ((Number) date.get(1)).intValue() - 1, ((Number) date.get(2)).intValue());
                        final DatePicker picker = dpd.getDatePicker();
                        final Calendar minDate = Calendar.getInstance();
                        // clear() zeroes every field first, so the minimum is midnight at the
                        // start of the day set below, not that day at the current time.
                        minDate.clear();
                        minDate.set(1900, 0, 1);
                        picker.setMinDate(minDate.getTimeInMillis());
                        // Setting the maximum to now keeps future dates out.
                        picker.setMaxDate(System.currentTimeMillis());
                        // No reply is sent here; the dismiss listener replies and clears
                        // datePickerDialog when the dialog closes.
                        final BirthDatePickerDismissListener listener = new BirthDatePickerDismissListener(activity, result, dateSelection);
                        dpd.setOnDismissListener(listener);
                        activity.datePickerDialog = dpd;
                        dpd.show();
                        // 320 dp converted to pixels: at density 3.0 that is 960, so on a
                        // 720-pixel-wide screen the width is capped at 720.
                        final int maxDialogWidth = (int) (320.0f * activity.getResources().getDisplayMetrics().density);
                        final Window window = dpd.getWindow();
                        if (window != null) {
                            window.setLayout(
                                    Math.min(maxDialogWidth, activity.getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                        // Header views are looked up by framework id name. Any that are not found
                        // give null and are skipped below, so styling applies only to the headers
                        // this layout has.
                        final int yearHeaderId = activity.getResources().getIdentifier("date_picker_header_year", "id", "android");
                        final int dateHeaderId = activity.getResources().getIdentifier("date_picker_header_date", "id", "android");
                        final TextView yearHeader = dpd.getDatePicker().findViewById(yearHeaderId);
                        final TextView dateHeader = dpd.getDatePicker().findViewById(dateHeaderId);
                        final List<TextView> headers = new ArrayList<>();
                        for (final TextView header : new TextView[] {yearHeader, dateHeader}) {
                            if (header != null) {
                                headers.add(header);
                            }
                        }
                        for (final TextView textView : headers) {
                            textView.setTextSize(14.0F);
                            textView.setTypeface(Typeface.DEFAULT);
                        }
                        // Open the year picker first.
                        if (yearHeader != null) {
                            yearHeader.performClick();
                        }
                        break;
                    }
                    default: {
                        result.notImplemented();
                    }
                }
                break;
            default: {
                try {
                    switch (call.method) {
                        case "permissionStatus": {
                            result.success(CycleReminders.authorizationStatus(activity));
                            break;
                        }
                        case "requestPermission": {
                            // While activity.pendingCallback holds an earlier result, another
                            // request fails with NOTIFICATION_BUSY.
                            if (activity.pendingCallback != null) {
                                result.error("NOTIFICATION_BUSY", null,
                                        "Permission request already in progress");
                                break;
                            }
                            // Below API 33 notifications need no runtime permission, so, as when
                            // permission is already authorized, the current status is returned
                            // without a prompt.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || CycleReminders.authorizationStatus(activity).equals("authorized")) {
                                result.success(CycleReminders.authorizationStatus(activity));
                            }
                            else {
                                // The reply is parked instead of sent, and the preference records
                                // that a prompt was shown.
                                activity.pendingCallback = result;
                                activity.getSharedPreferences(
                                                "cusa_cycle_reminders", Context.MODE_PRIVATE)
                                        .edit().putBoolean("requested", true).apply();
                                activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 7101);
                            }
                            break;
                        }
                        case "openNotificationSettings": {
                            // The app notification settings screen needs API 26, so older devices
                            // get false and nothing opens.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                result.success(false);
                            }
                            else {
                                activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                                result.success(true);
                            }
                            break;
                        }
                        case "calendarDate": {
                            final String timezone = (String) call.argument("timezone");
                            // The zone must exactly match an available id; anything else,
                            // including a missing argument, becomes a NOTIFICATION_SCHEDULE error
                            // through the catch below.
                            if (timezone == null || !ArraysKt.contains(TimeZone.getAvailableIDs(), timezone)) {
                                throw new IllegalArgumentException("Invalid calendar timezone");
                            }
                            // Locale.US keeps the yyyy-MM-dd output in ASCII digits, and the date
                            // is the current date in the given zone, not in the device's zone.
                            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            formatter.setTimeZone(TimeZone.getTimeZone(timezone));
                            result.success(formatter.format(new Date()));
                            break;
                        }
                        case "timezone": {
                            result.success(TimeZone.getDefault().getID());
                            break;
                        }
                        case "cancelAll": {
                            CycleReminders.cancelAll(activity);
                            result.success(null);
                            break;
                        }
                        case "schedule": {
                            final List reminders = (List) call.argument("notifications");
                            // A missing list is reported as a NOTIFICATION_SCHEDULE error carrying
                            // this message.
                            if (reminders == null) throw new IllegalStateException("Missing reminders");
                            result.success(CycleReminders.schedule(activity, reminders));
                            break;
                        }
                        case "scheduleDaily": {
                            final List reminders = (List) call.argument("notifications");
                            if (reminders == null) throw new IllegalStateException("Missing reminders");
                            // scheduleReminders returns null for invalid input, which is then sent
                            // as a null success.
                            result.success(CompanionReminders.scheduleReminders(activity, reminders));
                            break;
                        }
                        default: {
                            result.notImplemented();
                        }
                    }
                }
                catch (final Exception error) {
                    // The exception message, which may be null, becomes the error details.
                    result.error("NOTIFICATION_SCHEDULE", null, error.getMessage());
                }
            }
        }
    }
}
