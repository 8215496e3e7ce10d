/*
 * Base for app tests: each test starts MainActivity under Robolectric and talks to it only through
 * the activity engine's messenger, as the Dart side would. Calls and listeners go through that
 * messenger; idle, advance and settle control when queued main-thread work runs, and settle also
 * waits in real time for background threads.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lordalor.cusa.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ce.com.cenewbluesdk.proxy.BleFactory;

import messaging.BinaryMessenger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does and plays the Dart side through the stand-in messenger. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected BinaryMessenger messenger;

    @Before
    public void startApp() {
        // Each test is a new process: no SDK proxy is left over from an earlier test's application.
        BleFactory.getInstance().setK6Proxy(null);
        // setup() takes the activity through its start-up lifecycle before the messenger is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.flutterEngine.messenger;
    }

    protected BinaryMessenger.Reply call(String channel, String method, Object arguments) {
        // The reply may depend on work the handler posts to the main looper, so that queue is
        // drained before returning.
        BinaryMessenger.Reply reply = messenger.send(channel, method, arguments);
        idle();
        return reply;
    }

    protected List<Object> listen(String channel) {
        // Synchronized because events can be added from background threads while the test reads
        // the list.
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        messenger.listen(channel, null, events::add);
        return events;
    }

    protected void grant(String... permissions) {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(permissions);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets background executors finish their work, running main-thread posts meanwhile. */
    protected static void settle(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        // Wall-clock wait in 10 ms steps, draining the main looper each time so posts from
        // executors run before the next check.
        while (System.currentTimeMillis() < until) {
            Thread.sleep(10);
            idle();
        }
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key, value; keys must be Strings and insertion order is kept.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
