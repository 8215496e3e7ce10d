/*
 * Nordic DFU progress listener that drives the plugin's active firmware upload. Every callback
 * goes through currentUploadSession, which ignores events unless plugin.dfuTarget is "uploading",
 * and otherwise bumps uploadTicks and schedules an EvleTroTask a minute later. Progress is combined
 * across parts and emitted when it changes. Completion, abort and non-retryable errors go through
 * failDfu, while retryable errors rescan for the target.
 */
package app.ble.sync;

import android.util.Log;

import kotlin.ranges.RangesKt;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;

import app.evletro.EvleTroTask;

public final class DfuProgressListener extends DfuProgressListenerAdapter {

    public final RingBridgePlugin owner;

    public DfuProgressListener(RingBridgePlugin pluginInstance) {
        super();
        this.owner = pluginInstance;
    }

    // 获取当前上传中的 DFU 会话
    public final RingSession currentUploadSession() {
        RingSession session = owner.dfuTarget;
        if (session == null) return null;

        if (!session.state.equals("uploading")) {
            session = null;
        }
        if (session == null) return null;

        // Every event posts an EvleTroTask 60 seconds later, carrying the tick count as it stood
        // after this event's increment.
        int i = ++session.uploadTicks;

        owner.mainHandler.postDelayed(
                new EvleTroTask(owner, session, i),
                60_000L
        );

        return session;
    }

    @Override
    public void onDeviceConnecting(String address) {
        currentUploadSession();
    }

    @Override
    public void onDeviceConnected(String address) {
        currentUploadSession();
    }

    @Override
    public void onDfuProcessStarting(String address) {
        currentUploadSession();
    }

    @Override
    public void onDfuProcessStarted(String address) {
        currentUploadSession();
    }

    @Override
    public void onProgressChanged(
            String address,
            int percent,
            float speed,
            float avgSpeed,
            int currentPart,
            int partsTotal
    ) {
        RingSession session = currentUploadSession();

        if (session == null) return;

        int value = percent;

        if (partsTotal > 1) {
            // Parts count equally. For example, 50 percent of part 2 of 2 gives (50 + 100) / 2 =
            // 75, while a single part uses percent directly.
            value = (value + 100 * (currentPart - 1)) / partsTotal;
        }

        int prev = session.progress;

        // The stored progress is compared with the unclamped value, and an uploading event is
        // emitted only when they differ.
        if (value != prev) {
            session.progress = RangesKt.coerceIn(value, 0, 100);

            owner.emitFirmwareState(
                    session,
                    "uploading",
                    null
            );
        }
    }

    @Override
    public void onDfuCompleted(String address) {
        RingSession session = currentUploadSession();

        if (session != null) {
            // A successful transfer also ends through failDfu, with state "completed" and no error
            // code.
            owner.failDfu(session, "completed", null);
        }
    }

    @Override
    public void onDfuAborted(String address) {
        RingSession session = currentUploadSession();

        if (session != null) {
            owner.failDfu(session, "failed", "DFU_ABORTED");
        }
    }

    @Override
    public void onError(
            String address,
            int error,
            int errorType,
            String message
    ) {
        RingSession session = currentUploadSession();
        if (session == null) return;

        int attempts = session.attempts;

        String msg = "Firmware transfer failed: error " + error +
                ", type " + errorType +
                ", attempt " + attempts;

        Log.e("CuSaRing", msg);

        session.dfuController = null;

        // 判断是否可重试
        boolean retryable =
                (errorType == 2) ||
                        (errorType == 1) ||
                        (error == 4096);

        // Error type 1 or 2, or error code 4096, is retried by rescanning while fewer than 3
        // attempts are recorded; this listener never increments attempts itself.
        if (retryable && session.attempts < 3) {

            owner.scanForDfuTarget(session);

        } else {

            owner.failDfu(
                    session,
                    "failed",
                    "DFU_FAILED"
            );
        }
    }

    @Override
    public void onFirmwareValidating(String address) {
        currentUploadSession();
    }
}
