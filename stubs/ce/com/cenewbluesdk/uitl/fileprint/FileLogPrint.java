/*
 * Stand-in for the vendor ring SDK's test-data printer: writes each 20-byte test record as hex to
 * the log.
 */
package ce.com.cenewbluesdk.uitl.fileprint;

import android.util.Log;

public final class FileLogPrint {
    private FileLogPrint() {
    }

    public static void PrintBlueTestData(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b & 0xFF));
        Log.i("FileLogPrint", hex.toString());
    }
}
