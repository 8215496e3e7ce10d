package com.lordalor.cusa;

import android.app.DatePickerDialog;

import reply.ResultCallback;

import kotlin.collections.MapsKt;

import cycle.CycleReminders;

import embedding.BaseActivity;

import messaging.EventSink;

import java.util.concurrent.ExecutorService;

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

/**
 * Routes permission results to pending plugin calls by request codes 7101 to 7104.
 */
public final class MainActivity extends BaseActivity {
    public DatePickerDialog datePickerDialog;
    public ResultCallback pendingCallback;
    public RingBridgePlugin channelPlugin;
    public HeartRateDiscovery permissionGate;
    public PhotoUploader photoUploader;
    public SpeechCapture voiceRecorder;

    /**
     * The program's start: registers every channel handler on the engine's messenger. The ring
     * plugin is kept in channelPlugin; it also receives permission results as ActivityAware.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        BinaryMessenger messenger = engine.getDartExecutor();
        channelPlugin = new RingBridgePlugin();
        engine.addPlugin(channelPlugin);
        new SoundPlayer(this, messenger);
        voiceRecorder = new SpeechCapture(this, messenger);
        permissionGate = new HeartRateDiscovery(this, messenger);
        photoUploader = new PhotoUploader(this, messenger);
        new MethodChannel(messenger, "com.drasanix.health/window").setMethodCallHandler(new NativeMethodHandler(this, 0));
        new MethodChannel(messenger, "com.drasanix.health/bluetooth_settings").setMethodCallHandler(new NativeMethodHandler(this, 1));
        new MethodChannel(messenger, "com.drasanix.health/birth_date").setMethodCallHandler(new NativeMethodHandler(this, 2));
        new MethodChannel(messenger, "com.drasanix.health/notifications").setMethodCallHandler(new NativeMethodHandler(this, 3));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers with the current authorization status whatever was granted, then clears the
        // callback so it is answered only once.
        if (requestCode == 7101) {
            ResultCallback pendingResult = this.pendingCallback;
            if (pendingResult != null) {
                pendingResult.success(CycleReminders.authorizationStatus(this));
            }
            this.pendingCallback = null;
        }
        if (this.voiceRecorder != null && requestCode == 7102) {
            SpeechCapture voiceRecorder = this.voiceRecorder;
            // Cleared even when no result is waiting.
            voiceRecorder.permissionPending = false;

            SpeechCapture voiceRecorder2 = this.voiceRecorder;
            boolean granted = false;
            ResultCallback pendingResult = voiceRecorder2.pendingResult;
            if (pendingResult != null) {
                SpeechCapture voiceRecorder3 = this.voiceRecorder;
                // Nulled before starting or failing so the same result is never answered twice.
                voiceRecorder3.pendingResult = null;

                // An empty grantResults array, as for a cancelled request, counts as denial.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    granted = true;
                }

                if (granted) {
                    SpeechCapture voiceRecorder4 = this.voiceRecorder;
                    voiceRecorder4.startRecording(pendingResult);
                } else {
                    pendingResult.error("MIC_PERMISSION", null, "Microphone access was denied");
                }
            }
        }

        if (this.permissionGate != null && requestCode == 7103) {
            HeartRateDiscovery permissionGate = this.permissionGate;

            HeartRateDiscovery permissionGate2 = this.permissionGate;

            boolean granted = true;
            permissionGate.scanning = false;

            ResultCallback pendingResult = permissionGate2.pendingResult;
            if (pendingResult != null) {
                // Every requested permission must be granted; an empty array counts as denied.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != 0) {
                            granted = false;
                            break;
                        }
                    }
                } else {
                    granted = false;
                }

                if (granted) {
                    permissionGate2.startScan();
                } else {
                    permissionGate2.finishScan("PERMISSION_DENIED");
                }
            }
        }

        if (this.photoUploader != null && requestCode == 7104) {
            PhotoUploader photoUploader = this.photoUploader;

            ResultCallback pendingResult = (ResultCallback) photoUploader.pendingResult;
            if (pendingResult != null) {
                // On grant the held image is uploaded on the uploader's executor, off this thread.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    byte[] imageBytes = (byte[]) photoUploader.pendingBytes;
                    if (imageBytes != null) {
                        PhotoUploader uploader = photoUploader;
                        ((ExecutorService) uploader.executor).execute(new ValueTask(20, uploader, imageBytes));
                    }
                } else {
                    photoUploader.fail("PHOTO_ACCESS_DENIED");
                }
            }
        }
    }

    @Override
    public final void onStop() {
        SpeechCapture voiceRecorder = this.voiceRecorder;
        if (voiceRecorder != null) {
            // Pending requests are dropped first; a live recording then reports MIC_INTERRUPTED to
            // the event stream before it is stopped.
            voiceRecorder.cancelPending();

            SpeechCapture voiceRecorder2 = this.voiceRecorder;
            if (voiceRecorder2.recording.get()) {
                SpeechCapture voiceRecorder3 = this.voiceRecorder;
                EventSink eventSink = voiceRecorder3.sink;
                if (eventSink != null) {
                    eventSink.success(MapsKt.mapOf(new Pair[]{
                            new Pair("type", "error"),
                            new Pair("code", "MIC_INTERRUPTED")
                    }));
                }
            }

            SpeechCapture voiceRecorder4 = this.voiceRecorder;
            voiceRecorder4.stopRecording();
        }

        super.onStop();
    }

    public static final int NONE = 0;
}
