/*
 * Hosts the Flutter engine: it attaches the ring plugin, audio, speech, heart-rate and photo
 * helpers, plus four method channels, to the engine's messenger. Helpers that ask for runtime
 * permissions are kept in fields, so permission results can be routed to whichever one holds a
 * pending callback, keyed by request codes 7101 to 7104. On stop, any voice capture is cancelled
 * and ended, and the Dart side is told if a recording was cut off.
 */
package com.lordalor.cusa;

import android.app.DatePickerDialog;
import android.content.pm.PackageManager;

import reply.ResultCallback;

import kotlin.collections.MapsKt;

import cycle.CycleReminders;

import embedding.BaseActivity;

import messaging.EventSink;

import app.photo.PhotoUploader;

import app.audio.HeartRateDiscovery;
import app.audio.NativeMethodHandler;
import app.audio.SoundPlayer;
import app.audio.SpeechCapture;
import app.ble.sync.RingBridgePlugin;

import engine.FlutterEngine;

import messaging.BinaryMessenger;

import methodcall.MethodChannel;

import runners.ValueTask;

import kotlin.Pair;

public final class MainActivity extends BaseActivity {
    public DatePickerDialog datePickerDialog;
    /**
     * Callback waiting for request 7101; it is answered once and then cleared.
     */
    public ResultCallback pendingCallback;
    public RingBridgePlugin channelPlugin;
    public HeartRateDiscovery heartRateDiscovery;
    public PhotoUploader photoUploader;
    public SpeechCapture voiceRecorder;

    /**
     * The program's start: registers every channel handler on the engine's messenger. The ring
     * plugin is kept in channelPlugin; it also receives permission results as ActivityAware.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        // The base setup runs first, then the app's handlers are added to the same messenger.
        super.configureFlutterEngine(engine);
        BinaryMessenger messenger = engine.getDartExecutor();
        channelPlugin = new RingBridgePlugin();
        engine.addPlugin(channelPlugin);
        // The sound player is not stored, since no later code in this class needs it.
        new SoundPlayer(this, messenger);
        voiceRecorder = new SpeechCapture(this, messenger);
        heartRateDiscovery = new HeartRateDiscovery(this, messenger);
        photoUploader = new PhotoUploader(this, messenger);
        // Each channel gets its own NativeMethodHandler, built with a distinct integer from 0 to
        // 3.
        new MethodChannel(messenger, "com.drasanix.health/window").setMethodCallHandler(new NativeMethodHandler(this, 0));
        new MethodChannel(messenger, "com.drasanix.health/bluetooth_settings").setMethodCallHandler(new NativeMethodHandler(this, 1));
        new MethodChannel(messenger, "com.drasanix.health/birth_date").setMethodCallHandler(new NativeMethodHandler(this, 2));
        new MethodChannel(messenger, "com.drasanix.health/notifications").setMethodCallHandler(new NativeMethodHandler(this, 3));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The reply is the authorization status read fresh, not grantResults. The callback is
        // cleared even when it was null, so it can never be answered twice.
        if (requestCode == 7101) {
            ResultCallback pendingResult = this.pendingCallback;
            if (pendingResult != null) {
                pendingResult.success(CycleReminders.authorizationStatus(this));
            }
            this.pendingCallback = null;
        }
        if (this.voiceRecorder != null && requestCode == 7102) {
            // The pending flag is cleared on any 7102 result, including one with no waiting
            // callback.
            voiceRecorder.permissionPending = false;

            boolean granted = false;
            ResultCallback pendingResult = voiceRecorder.pendingResult;
            if (pendingResult != null) {
                // The callback is detached before use, so it is answered only once, by either the
                // recording or the error.
                voiceRecorder.pendingResult = null;

                // Only the first result is checked; an empty array, as from a cancelled request,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }

                if (granted) {
                    voiceRecorder.startRecording(pendingResult);
                } else {
                    pendingResult.error("MIC_PERMISSION", null, "Microphone access was denied");
                }
            }
        }

        if (this.heartRateDiscovery != null && requestCode == 7103) {
            // Every requested permission must be granted. Results [GRANTED, DENIED] end the scan
            // with "PERMISSION_DENIED", and an empty array is treated the same way.
            boolean granted = true;
            heartRateDiscovery.scanning = false;

            ResultCallback pendingResult = heartRateDiscovery.pendingResult;
            if (pendingResult != null) {
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                } else {
                    granted = false;
                }

                if (granted) {
                    heartRateDiscovery.startScan();
                } else {
                    heartRateDiscovery.finishScan("PERMISSION_DENIED");
                }
            }
        }

        if (this.photoUploader != null && requestCode == 7104) {
            ResultCallback pendingResult = photoUploader.pendingResult;
            if (pendingResult != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    byte[] imageBytes = photoUploader.pendingBytes;
                    // The stored bytes are handed to the uploader's executor, off the main thread.
                    // If no bytes are held, nothing runs and the callback is left pending.
                    if (imageBytes != null) {
                        photoUploader.executor.execute(new ValueTask(20, photoUploader, imageBytes));
                    }
                } else {
                    photoUploader.fail("PHOTO_ACCESS_DENIED");
                }
            }
        }
    }

    @Override
    public final void onStop() {
        // Pending requests are cancelled first. A live recording then sends a MIC_INTERRUPTED
        // event before stopRecording, which runs whether or not recording was active.
        SpeechCapture voiceRecorder = this.voiceRecorder;
        if (voiceRecorder != null) {
            voiceRecorder.cancelPending();

            if (voiceRecorder.recording.get()) {
                EventSink eventSink = voiceRecorder.sink;
                if (eventSink != null) {
                    eventSink.success(MapsKt.mapOf(new Pair[]{
                            new Pair("type", "error"),
                            new Pair("code", "MIC_INTERRUPTED")
                    }));
                }
            }

            voiceRecorder.stopRecording();
        }

        // The base stop runs last, after the voice capture has been shut down.
        super.onStop();
    }

    public static final int NONE = 0;
}
