/*
 * Answers platform method calls and forwards connection state changes for a payload whose type
 * depends on kind. Kind 13 handles heart-rate "discover" and "cancel" on a HeartRateDiscovery, and
 * every other kind handles "saveImage" on a PhotoUploader. Both paths keep one pending
 * ResultCallback on the payload and refuse a new request while it is set. The connection state
 * callback reposts through SrCallbackIdentity, so the payload must then be a ConnectStateListener.
 */
package ce.com.cenewbluesdk.proxy;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import app.audio.HeartRateDiscovery;

import app.photo.PhotoUploader;

import runners.ValueTask;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

import java.util.ArrayList;

import messaging.MethodCallHandler;

import methodcall.MethodCall;

import reply.ResultCallback;

public final class CallbackDispatcher implements CEBlueToothBase.ConnectStateListener, MethodCallHandler {

    public final int kind;
    public final Object payload;

    @Override
    public void onMethodCall(MethodCall call, ResultCallback result) {
        switch (kind) {
            case 13:
                {
                    HeartRateDiscovery discovery = (HeartRateDiscovery) payload;
                    String method = call.method;
                    if (method.equals("discover")) {
                        Activity activity = discovery.activity;
                        // Only one discovery at a time: a request made while a result is pending
                        // or a scan is running gets SCAN_BUSY.
                        if (discovery.pendingResult == null && !discovery.scanning) {
                            // The result is kept so it can be answered later, after the permission
                            // prompt or the scan.
                            discovery.pendingResult = result;
                            String[] permissions;
                            // Android 12 and later need the runtime Bluetooth permissions
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                permissions = new String[]{"android.permission.BLUETOOTH_SCAN",
                                        "android.permission.BLUETOOTH_CONNECT"};
                            } else {
                                permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
                            }
                            // Only permissions not yet granted are requested; on Android 12 with
                            // CONNECT granted and SCAN missing, just BLUETOOTH_SCAN is asked for.
                            ArrayList<String> missing = new ArrayList<>();
                            int count = permissions.length;
                            for (int index = 0; index < count; index++) {
                                String permission = permissions[index];
                                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                    missing.add(permission);
                                }
                            }
                            if (!missing.isEmpty()) {
                                // Marking scanning while the prompt is open makes a second
                                // discover get SCAN_BUSY, and 7103 is the request code the
                                // activity's permission result will carry.
                                discovery.scanning = true;
                                activity.requestPermissions(missing.toArray(new String[0]), 7103);
                            } else {
                                discovery.startScan();
                            }
                        } else {
                            result.error("SCAN_BUSY", null, null);
                        }
                    } else if (method.equals("cancel")) {
                        // Cancel ends the scan with null and always replies success.
                        discovery.finishScan(null);
                        result.success(null);
                    } else {
                        result.notImplemented();
                    }
                    return;
                }
            default:
                {
                    PhotoUploader uploader = (PhotoUploader) payload;
                    if (!call.method.equals("saveImage")) {
                        result.notImplemented();
                    } else {
                        ResultCallback pending = uploader.pendingResult;
                        Activity activity = uploader.activity;
                        if (pending != null) {
                            // A second save while one is pending is refused rather than replacing
                            // the stored result.
                            result.error("PHOTO_BUSY", null, "Another image is being saved");
                        } else {
                            byte[] bytes = (byte[]) call.argument("bytes");
                            // images larger than 32 MiB are rejected
                            if (bytes != null && bytes.length != 0 && bytes.length <= 33554432) {
                                // Result and bytes are stored before any permission prompt so the
                                // save can continue once the request with code 7104 is answered.
                                uploader.pendingResult = result;
                                uploader.pendingBytes = bytes;
                                // Only below Android 10 does saving need WRITE_EXTERNAL_STORAGE;
                                // from Android 10 on, the save is started at once.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                                        && activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                                    activity.requestPermissions(
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 7104);
                                } else {
                                    byte[] pendingBytes = uploader.pendingBytes;
                                    if (pendingBytes != null) {
                                        // The save is handed to the uploader's executor as a
                                        // ValueTask of kind 20, so this call returns without
                                        // replying to the result.
                                        uploader.executor.execute(new ValueTask(20, uploader, pendingBytes));
                                    }
                                }
                            } else {
                                result.error("INVALID_IMAGE", null, "Invalid share image");
                            }
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public void blueToothConnectStateChange(int state) {
        // The state is reposted through SrCallbackIdentity, not delivered to the payload listener
        // directly.
        SrCallbackIdentity.postStateChange((CEBlueToothBase.ConnectStateListener) payload, state);
    }

    public CallbackDispatcher(final int kind, final Object payload) {
        this.kind = kind;
        this.payload = payload;
    }
}
