/*
 * Saves image bytes from a method channel into the shared Pictures/CuSa folder, then answers the
 * pending channel result. The constructor connects the channel to a CallbackDispatcher. save runs
 * off the main thread, but every answer, success or failure, is posted to the main-looper handler.
 * There pendingResult and pendingBytes are cleared before the result is answered. Each answer
 * reads pendingResult only when it runs, so it goes to whichever call is pending at that moment.
 */
package app.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import ce.com.cenewbluesdk.proxy.CallbackDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import messaging.BinaryMessenger;

import methodcall.MethodChannel;

import reply.ResultCallback;

/**
 * Saves share images to the gallery for "saveImage" on com.drasanix.health/share_image (handled by
 * CallbackDispatcher). One save at a time: pendingResult and pendingBytes are held from the call
 * until it is answered, also while the storage permission prompt (7104) is open.
 */
public final class PhotoUploader {
    public final Activity activity;
    public final ExecutorService executor;
    public final Handler handler;
    public ResultCallback pendingResult;
    public byte[] pendingBytes;

    public PhotoUploader(final Activity activity, final BinaryMessenger messenger) {
        this.activity = activity;
        // A single-thread executor runs its tasks one at a time, in the order they are submitted.
        this.executor = Executors.newSingleThreadExecutor();
        // Answers go through this main-looper handler because save finishes on the executor
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        // Any kind but 13 makes CallbackDispatcher serve saveImage.
        new MethodChannel(messenger, "com.drasanix.health/share_image").setMethodCallHandler(new CallbackDispatcher(0, this));
    }

    /**
     * Runs on the executor (ValueTask kind 20): writes the image to Pictures/CuSa, through MediaStore
     * from Android 10 and as a scanned file below, then answers on the main thread.
     */
    public void save(final byte[] bytes) {
        // A PNG is recognised by its first four bytes, 0x89 'P' 'N' 'G'. Anything else, including
        // input shorter than four bytes, is saved as JPEG without any check. For example, bytes
        // starting 89 50 4E 47 give image/png and a name like CuSa_<millis>.png.
        final boolean png = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        final String mimeType = png ? "image/png" : "image/jpeg";
        final String name = "CuSa_" + System.currentTimeMillis() + (png ? ".png" : ".jpg");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final ContentResolver resolver = activity.getContentResolver();
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CuSa");
                // IS_PENDING 1 keeps the new entry hidden until its bytes are written. The update
                // after the write sets it to 0, which publishes the entry.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert or a null stream throws, and the outer catch turns that into
                // PHOTO_SAVE_FAILED.
                if (uri == null) throw new IllegalStateException("No gallery entry");
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) throw new IllegalStateException("No gallery stream");
                    out.write(bytes);
                } catch (Exception error) {
                    // A failed write removes the half-made entry so that no pending item is left
                    // behind. The error is then rethrown to the outer catch.
                    resolver.delete(uri, null, null);
                    throw error;
                }
                final ContentValues published = new ContentValues();
                published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, published, null, null);
            } else {
                // Below Android 10 the file is written straight into the public Pictures/CuSa
                // directory, which is created when absent. If mkdirs fails and no folder exists,
                // the save is aborted.
                final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CuSa");
                if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("No pictures folder");
                final File file = new File(folder, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                // The scan starts with no callback, so save does not wait for the image to be
                // indexed.
                MediaScannerConnection.scanFile(activity, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, null);
            }
        } catch (Exception error) {
            // Any exception in either branch ends the pending call with PHOTO_SAVE_FAILED and
            // skips the success post.
            fail("PHOTO_SAVE_FAILED");
            return;
        }
        handler.post(() -> {
            final ResultCallback result = pendingResult;
            pendingResult = null;
            pendingBytes = null;
            if (result != null) result.success(null);
        });
    }

    /** Ends the pending save with an error code, on the main thread. */
    public void fail(final String code) {
        handler.post(() -> {
            final ResultCallback result = pendingResult;
            pendingResult = null;
            pendingBytes = null;
            // Only PHOTO_ACCESS_DENIED gets the denied message; every other code, such as
            // PHOTO_SAVE_FAILED, gets the generic one. With no result pending, the post only
            // clears the fields.
            if (result != null) result.error(code, null, code.equals("PHOTO_ACCESS_DENIED") ? "Photo access was denied" : "Unable to save the image");
        });
    }
}
