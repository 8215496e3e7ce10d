/*
 * Plays the phone's side of the app's own channels for the example runner:
 *   window                     print whether the activity's window keeps the screen on
 *   dialog [pick Y M D|cancel] print the open date picker, or pick a date (month 1-12) and press OK, or cancel it
 *   alarms                     print the alarms the app has set (local time, action, slot)
 *   fire-alarms [MS]           fire the alarms due now, or within MS milliseconds from now (as if the clock
 *                              reached them); each fires once, alarms set meanwhile wait for the next command
 *   notifications              print the notifications the app has posted
 *   media SOURCE|* MS [PREP]   a media file (url or path; * any, packaged assets included) lasts MS and
 *                              prepares after PREP milliseconds (0 when left out)
 *   mic HEX|tone               the microphone delivers these PCM bytes once (tone: 20 ms of 440 Hz), then silence
 *   gallery [open]             open: the gallery takes the app's writes (Robolectric has no media store);
 *                              without: print the rows the app inserted, their updates and the bytes written
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import android.widget.DatePicker;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class ChannelDriver {
    static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    static final Map<Integer, ByteArrayOutputStream> written = new TreeMap<>();
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    private ChannelDriver() {
    }

    public static void run(Activity activity, String command) {
        String[] words = command.split("\\s+");
        switch (words[0]) {
            case "window":
                System.out.println("window keepScreenOn=" + ((activity.getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
                break;
            case "dialog": {
                DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    System.out.println("no open dialog");
                } else if (words.length == 1) {
                    DatePicker picker = dialog.getDatePicker();
                    System.out.println("dialog shows " + picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth()
                            + " min " + TIME.format(new Date(picker.getMinDate())) + " max " + TIME.format(new Date(picker.getMaxDate())));
                } else if (words[1].equals("pick")) {
                    dialog.updateDate(Integer.parseInt(words[2]), Integer.parseInt(words[3]) - 1, Integer.parseInt(words[4]));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else {
                    dialog.cancel();
                }
                break;
            }
            case "alarms":
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                    System.out.println("alarm " + describe(alarm));
                }
                break;
            case "fire-alarms": {
                long until = System.currentTimeMillis() + (words.length > 1 ? Long.parseLong(words[1]) : 0);
                ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
                for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                    if (alarm.triggerAtTime > until) continue;
                    System.out.println("fire alarm " + describe(alarm));
                    alarms.fireAlarm(alarm);
                }
                break;
            }
            case "notifications":
                for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
                    Notification notification = posted.getNotification();
                    System.out.println("notification " + posted.getTag() + "/" + posted.getId() + " channel "
                            + notification.getChannelId() + ": " + notification.extras.getString(Notification.EXTRA_TITLE)
                            + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            case "media": {
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.parseInt(words[2]),
                        words.length > 3 ? Integer.parseInt(words[3]) : 0);
                media.put(words[1].equals("*") ? null : DataSource.toDataSource(words[1]), info);
                ShadowMediaPlayer.setMediaInfoProvider(source -> media.containsKey(source) ? media.get(source) : media.get(null));
                break;
            }
            case "mic": {
                byte[] pcm = words[1].equals("tone") ? tone() : DeviceDriver.hex(words[1]);
                int[] served = {0};
                ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        int count = Math.min(size, pcm.length - served[0]);
                        System.arraycopy(pcm, served[0], data, offset, count);
                        served[0] += count;
                        if (count == 0) Thread.yield();
                        return count;
                    }
                });
                break;
            }
            case "gallery": {
                ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
                if (words.length > 1) {
                    // Robolectric has no media store: the first rows the app inserts take writes here.
                    for (int row = 1; row <= 9; row++) {
                        written.put(row, new ByteArrayOutputStream());
                        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row), written.get(row));
                    }
                    break;
                }
                for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
                    System.out.println("gallery insert " + insert.getUri() + " " + show(insert.getContentValues()));
                }
                for (ShadowContentResolver.UpdateStatement update : resolver.getUpdateStatements()) {
                    System.out.println("gallery update " + update.getUri() + " " + show(update.getContentValues()));
                }
                for (Map.Entry<Integer, ByteArrayOutputStream> row : written.entrySet()) {
                    if (row.getValue().size() > 0) System.out.println("gallery row " + row.getKey() + " bytes b64:" + Base64.getEncoder().encodeToString(row.getValue().toByteArray()));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    static String describe(ShadowAlarmManager.ScheduledAlarm alarm) {
        return TIME.format(new Date(alarm.triggerAtTime)) + " " + shadowOf(alarm.operation).getSavedIntent().getAction()
                + " slot " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("slot", -1);
    }

    static String show(ContentValues values) {
        List<String> parts = new ArrayList<>();
        for (String key : new TreeSet<>(values.keySet())) parts.add(key + "=" + values.get(key));
        return String.join(", ", parts);
    }

    /** 20 ms of a 440 Hz tone, 16 kHz mono 16-bit little-endian. */
    static byte[] tone() {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
