package runners;

/**
 * Delayed or queued work for one target; the kind picks the job: 14 ends
 * HeartRateDiscovery's scan, 15 is SoundPlayer's course timer, 24 and 26 are RingBridgePlugin's
 * disconnect and inbox-close work on its storage executor.
 */
public final class TargetTask implements Runnable {
    public final int kind;
    public final Object target;

    public TargetTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 14:
                // HeartRateDiscovery's 6.5 s scan timeout: ends the scan, answering with the names found.
                ((app.audio.HeartRateDiscovery) target).finishScan(null);
                break;
            case 15: {
                // SoundPlayer's course timer ran out: the course ends as when its sound completes.
                app.audio.SoundPlayer soundPlayer = (app.audio.SoundPlayer) target;
                soundPlayer.pauseTimer();
                soundPlayer.timerMs = 0L;
                soundPlayer.updatePlaybackState(false);
                soundPlayer.stop();
                soundPlayer.sendEvent("completed", false);
                break;
            }
            case 24:
                // After a disconnect: forgets the last live-steps source id, on the storage
                // executor, so it stays in order with the packet tasks that read and set it.
                ((app.ble.sync.RingBridgePlugin) target).lastLiveStepsSourceId = null;
                break;
            case 26:
                // The engine detached: closes the inbox after the storage work queued before it.
                ((app.device.InboxDatabase) target).close();
                break;
        }
    }
}
