/*
 * Stand-in for FlutterActivity: creates the engine in onCreate, lets the subclass configure it, and
 * forwards permission results to the plugins that listen for them.
 */
package embedding;

import android.app.Activity;
import android.os.Bundle;

import engine.FlutterEngine;
import messaging.RequestPermissionsResultListener;

import java.util.ArrayList;

public class BaseActivity extends Activity {
    public FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (RequestPermissionsResultListener listener : new ArrayList<>(flutterEngine.activityBinding.listeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
