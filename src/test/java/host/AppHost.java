/*
 * The example runner: plays the Dart side. It starts MainActivity under Robolectric, as Android
 * does, then reads a calls file (-Dcalls=FILE), one command a line:
 *
 *   call CHANNEL METHOD [JSON]     send a method call; its reply is printed when it comes
 *   listen CHANNEL                 print every event of an event channel
 *   advance MS                     advance the clock (runs Handler delays)
 *   wait MS                        let background threads work for MS real milliseconds
 *   permission CODE grant|deny     answer the open permission prompt with CODE
 *   grant PERMISSION...            grant permissions before they are asked for
 *   stop                           send the activity to the background (onStop)
 *   broadcast ACTION               send a broadcast to the app's receivers
 *   started                        print the intents the app started (activities, services)
 *   device ...                     drive a device stand-in (see DeviceDriver)
 *   window, dialog, alarms, fire-alarms, notifications, media, mic, gallery
 *                                  the phone's side of the app's own channels (see ChannelDriver)
 *
 * JSON strings "b64:..." stand for byte arrays. Native-to-Dart calls are printed as "dart ...".
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lordalor.cusa.MainActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import messaging.BinaryMessenger;
import methodcall.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = EffectSoundPool.class)
public final class AppHost {
    static final List<BinaryMessenger.Reply> pending = new ArrayList<>();
    static final List<String> pendingNames = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        if (file == null) throw new IllegalArgumentException("give the calls file with -Dcalls=FILE");
        // The phone's Bluetooth is on, as on most phones; "device bluetooth off" turns it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BinaryMessenger messenger = activity.flutterEngine.messenger;
        int dartSeen = 0;
        for (String raw : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 4);
            switch (words[0]) {
                case "call": {
                    Object args = words.length > 3 ? toValue(new JSONTokener(words[3]).nextValue()) : null;
                    pending.add(messenger.send(words[1], words[2], args));
                    pendingNames.add(words[1] + " " + words[2]);
                    break;
                }
                case "listen": {
                    String channel = words[1];
                    boolean served = messenger.listen(channel, null, event -> System.out.println("event " + channel + ": " + show(event)));
                    if (!served) System.out.println("nothing serves " + channel);
                    break;
                }
                case "advance":
                    ShadowLooper.idleMainLooper(Long.parseLong(words[1]), TimeUnit.MILLISECONDS);
                    break;
                case "wait":
                    long until = System.currentTimeMillis() + Long.parseLong(words[1]);
                    while (System.currentTimeMillis() < until) {
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    break;
                case "grant":
                    shadowOf((Application) activity.getApplicationContext()).grantPermissions(line.substring(6).trim().split("\\s+"));
                    break;
                case "permission": {
                    int code = Integer.parseInt(words[1]);
                    String[] asked = shadowOf(activity).getLastRequestedPermission() == null
                            ? new String[0] : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                    // Answering by hand leaves the activity's request flag set; clear it so a later prompt opens.
                    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
                    int[] results = new int[asked.length];
                    boolean grant = words[2].equals("grant");
                    for (int i = 0; i < results.length; i++) results[i] = grant ? 0 : -1;
                    if (grant) shadowOf((Application) activity.getApplicationContext()).grantPermissions(asked);
                    activity.onRequestPermissionsResult(code, asked, results);
                    break;
                }
                case "stop":
                    controller.pause().stop();
                    break;
                case "broadcast":
                    activity.sendBroadcast(new Intent(words[1]).setPackage(activity.getPackageName()));
                    break;
                case "started": {
                    Intent intent;
                    while ((intent = shadowOf(activity).getNextStartedActivity()) != null) System.out.println("started activity " + intent);
                    while ((intent = shadowOf(activity).getNextStartedService()) != null) System.out.println("started service " + intent);
                    break;
                }
                case "window": case "dialog": case "alarms": case "fire-alarms": case "notifications": case "media": case "mic": case "gallery":
                    ChannelDriver.run(activity, line);
                    break;
                case "device":
                    DeviceDriver.run(activity, line.substring(7).trim());
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < pending.size(); i++) {
                if (pending.get(i).done) {
                    System.out.println("reply " + pendingNames.get(i) + ": " + show(pending.get(i)));
                    pending.remove(i);
                    pendingNames.remove(i);
                    i--;
                }
            }
            for (; dartSeen < messenger.dartCalls.size(); dartSeen++) {
                Map.Entry<String, MethodCall> call = messenger.dartCalls.get(dartSeen);
                System.out.println("dart " + call.getKey() + " " + call.getValue().method + ": " + show(call.getValue().arguments));
            }
        }
        for (String name : pendingNames) System.out.println("no reply yet: " + name);
    }

    /** JSON from the calls file as the Dart codec delivers it: maps, lists, Integer/Long/Double, byte[]. */
    static Object toValue(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toValue(array.get(i)));
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("b64:")) {
            return Base64.getDecoder().decode(((String) json).substring(4));
        }
        if (json == JSONObject.NULL) return null;
        return json;
    }

    static String show(Object value) {
        if (value instanceof BinaryMessenger.Reply) {
            BinaryMessenger.Reply reply = (BinaryMessenger.Reply) value;
            if (reply.notImplemented) return "notImplemented";
            if (reply.errorCode != null) return "error " + reply.errorCode + " " + reply.errorMessage + " " + show(reply.errorDetails);
            return "success " + show(reply.value);
        }
        if (value instanceof byte[]) return "b64:" + Base64.getEncoder().encodeToString((byte[]) value);
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(", ");
                out.append(entry.getKey()).append(": ").append(show(entry.getValue()));
            }
            return out.append("}").toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(", ");
                out.append(show(item));
            }
            return out.append("]").toString();
        }
        return String.valueOf(value);
    }
}
