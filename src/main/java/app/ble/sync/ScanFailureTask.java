/*
 * Runnable that reports a BLE scan failure, but only if the failing scan is still the active one.
 * The generation must equal plugin.sessionGeneration, the stored user id must pass the areEqual
 * check against plugin.userId, and scanClock must accept the scan id. A failure that passes all
 * three stops the scan with reason "error" and sends SCAN_FAILED.
 */
package app.ble.sync;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class ScanFailureTask implements Runnable {

    public final int generation;
    public final RingBridgePlugin owner;

    public final String userId;
    public final long scanId;
    public final String vendor;
    public final int errorCode;

    public ScanFailureTask(int generation, RingBridgePlugin plugin, String userId,
                           long scanId, String vendor, int errorCode) {
        this.generation = generation;
        this.owner = plugin;
        this.userId = userId;
        this.scanId = scanId;
        this.vendor = vendor;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        int generation = this.generation;
        RingBridgePlugin plugin = owner;

        int error = errorCode;

        // 验证当前扫描状态
        if (generation != plugin.sessionGeneration) {
            return;
        }
        if (!Intrinsics.areEqual(userId, plugin.userId)) {
            return;
        }
        if (!plugin.scanClock.isCurrent(scanId)) {
            return;
        }

        // 停止当前扫描
        plugin.stopScan("error");

        // 生成错误信息
        String upper = vendor.toUpperCase(Locale.ROOT);
        // Locale.ROOT keeps the uppercasing independent of the device locale. For example, vendor
        // "x3" with code 2 gives "X3 scan failed (2)".
        String text = upper + " scan failed (" + error + ")";

        // 回传错误码给上层
        plugin.sendError("SCAN_FAILED", text);
    }
}
