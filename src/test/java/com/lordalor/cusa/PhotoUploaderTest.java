/*
 * Drives the share-image method channel through the test messenger and checks what lands in
 * Robolectric's shadow content resolver: the MediaStore insert, the bytes written to the row's
 * output stream, the update that clears IS_PENDING, and the delete after a failed write. Each save
 * test registers an output stream for the row URI its insert will get (see row), sends saveImage,
 * then polls with answered until the reply arrives. The last test forces SDK_INT to 28 to take the
 * storage-permission path and restores it in finally.
 */
package com.lordalor.cusa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import messaging.BinaryMessenger;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import testing.AppTestBase;

/** Share-image saving on com.drasanix.health/share_image. */
public class PhotoUploaderTest extends AppTestBase {
    static final String CHANNEL = "com.drasanix.health/share_image";
    /**
     * Payload for every save, compared back byte for byte against the gallery stream and, below
     * Android 10, against the file on disk.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

    @Test
    public void saveImageWritesTheBytesToTheGalleryAndAnswers() throws Exception {
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream must be registered before the call: the resolver hands it out for row 1, the
        // first insert of this test, and written captures what the uploader writes.
        resolver.registerOutputStream(row(1), written);

        // send returns at once, before the write has finished, so the reply is awaited with
        // answered before any assertion.
        BinaryMessenger.Reply reply = answered(messenger.send(CHANNEL, "saveImage", map("bytes", PNG)));
        assertTrue(reply.done);
        assertNull(reply.errorCode);
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/CuSa", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(PNG, written.toByteArray());
        // The first update must set IS_PENDING to 0, which makes the finished image visible in the
        // gallery.
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    @Test
    public void errorPaths() throws Exception {
        // Validation treats a zero-length array the same as an absent bytes key.
        assertEquals("INVALID_IMAGE", call(CHANNEL, "saveImage", map("bytes", new byte[0])).errorCode);
        assertEquals("INVALID_IMAGE", call(CHANNEL, "saveImage", map()).errorCode);
        // Methods other than saveImage answer notImplemented rather than an error code.
        assertTrue(call(CHANNEL, "share", null).notImplemented);

        // A save still running answers PHOTO_BUSY.
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        resolver.registerOutputStream(row(1), new ByteArrayOutputStream());
        // first is not awaited, so its save is still in flight when the second send arrives.
        BinaryMessenger.Reply first = messenger.send(CHANNEL, "saveImage", map("bytes", PNG));
        assertEquals("PHOTO_BUSY", messenger.send(CHANNEL, "saveImage", map("bytes", PNG)).errorCode);
        // After the busy refusal the first save still completes without error, so the refusal did
        // not cancel it.
        assertNull(answered(first).errorCode);

        // A failed write answers PHOTO_SAVE_FAILED, drops the row and frees the uploader.
        resolver.registerOutputStreamSupplier(row(2), () -> new OutputStream() {
            @Override
            public void write(int value) throws IOException {
                // Every write throws, so the copy fails on its first byte.
                throw new IOException("Disk full");
            }
        });
        // This save gets row 2 because the busy refusal inserted nothing and the first save took
        // row 1.
        assertEquals("PHOTO_SAVE_FAILED", answered(messenger.send(CHANNEL, "saveImage", map("bytes", PNG))).errorCode);
        assertEquals(row(2), resolver.getDeleteStatements().get(0).getUri());
        // The uploader's pendingResult field must be null again after the failure; the test reads
        // it directly.
        assertNull(activity.photoUploader.pendingResult);
    }

    @Test
    public void belowAndroid10ItAsksForStorageUnder7104() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // API 28 is below Android 10 (API 29), where MediaStore has no RELATIVE_PATH or IS_PENDING
        // columns, so the uploader asks for storage permission and writes a file instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            BinaryMessenger.Reply denied = call(CHANNEL, "saveImage", map("bytes", PNG));
            // Not done: the call is waiting on the permission prompt, which must carry request
            // code 7104.
            assertFalse(denied.done);
            assertEquals(7104, shadowOf(activity).getLastRequestedPermission().requestCode);
            // A result of -1 is PackageManager.PERMISSION_DENIED, which must answer
            // PHOTO_ACCESS_DENIED.
            answerPrompt(7104, -1);
            assertEquals("PHOTO_ACCESS_DENIED", answered(denied).errorCode);

            BinaryMessenger.Reply granted = call(CHANNEL, "saveImage", map("bytes", PNG));
            // Granted in the shadow application before the prompt is answered with 0
            // (PERMISSION_GRANTED), matching what a real grant leaves behind.
            grant("android.permission.WRITE_EXTERNAL_STORAGE");
            answerPrompt(7104, 0);
            assertNull(answered(granted).errorCode);
            // On this path the saved file is handed to the media scanner, and its recorded path
            // locates the file to read back.
            String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
            assertTrue(path, path.contains("Pictures/CuSa/"));
            assertArrayEquals(PNG, Files.readAllBytes(new File(path).toPath()));
        } finally {
            // Restored in finally so the real level comes back even when an assertion above fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The gallery row of the n-th insert: Robolectric's resolver numbers them from 1 in each test. */
    static Uri row(long n) {
        // Example: row(2) is the external images content URI with the id 2 appended.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, n);
    }

    /** Waits for the save on the uploader's thread and its answer on the main thread. */
    static BinaryMessenger.Reply answered(BinaryMessenger.Reply reply) throws InterruptedException {
        // Bounded at 300 rounds of settle(10), so a save that never answers returns a reply that
        // is not done instead of looping forever; the caller's assertions then fail.
        for (int tries = 0; tries < 300 && !reply.done; tries++) settle(10);
        return reply;
    }

    /**
     * Answers the open permission prompt with the given results for whatever permissions it last
     * asked for.
     */
    void answerPrompt(int code, int... results) {
        // The activity keeps its request flag set when the result is delivered by hand; clearing
        // it lets the next prompt open, as the second saveImage in the SDK 28 test needs.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(code, shadowOf(activity).getLastRequestedPermission().requestedPermissions, results);
    }
}
