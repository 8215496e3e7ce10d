/*
 * Delayed check whose kind picks the plugin clock it tests. Each branch acts only if that clock
 * reports the captured time as expired, and otherwise returns without acting. Kind 0 ends practice
 * as completed. Kind 1 aborts recording as RECORDING_UNSUPPORTED unless recordingConfirmed is set.
 * Kind 2 ends recording as completed. Kind 4 reports OXYGEN_TIMEOUT and disconnects. Kind 3 and
 * any other kind schedule the next practice tick.
 */
package app.device;

public final class TimeoutTask implements Runnable {
    public final int kind;
    public final RingPlugin device;
    public final long time;

    public TimeoutTask(RingPlugin device, long time, int kind) {
        this.kind = kind;
        this.device = device;
        this.time = time;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                long practiceToken = this.time;
                RingPlugin practiceRing = this.device;
                if (practiceRing.practiceClock.expired(practiceToken)) {
                    practiceRing.endPractice("completed");
                    return;
                }
                return;
            case 1:
                long recordingToken = this.time;
                RingPlugin recordingRing = this.device;
                // A recording the device has already confirmed keeps running when this check
                // fires.
                if (recordingRing.recordingClock.expired(recordingToken) && !recordingRing.recordingConfirmed) {
                    RingPlugin.abortRecording(recordingRing, "failed", "RECORDING_UNSUPPORTED", 4);
                    return;
                }
                return;
            case 2:
                long recordingToken2 = this.time;
                RingPlugin recordingRing2 = this.device;
                if (recordingRing2.recordingClock.expired(recordingToken2)) {
                    // Passes a null error code and 6, where the unsupported case passes a code and
                    // 4.
                    RingPlugin.abortRecording(recordingRing2, "completed", null, 6);
                    return;
                }
                return;
            case 3:
                long nowTick = this.time;
                RingPlugin tickRing = this.device;
                if (tickRing.practiceClock.expired(nowTick)) {
                    tickRing.schedulePracticeTick();
                    return;
                }
                return;
            case 4:
                long oxygenToken = this.time;
                RingPlugin oxygenRing = this.device;
                if (oxygenRing.oxygenClock.expired(oxygenToken)) {
                    // The oxygen setting is finished with its error before the connection is
                    // dropped.
                    oxygenRing.finishOxygenSetting("OXYGEN_TIMEOUT");
                    oxygenRing.disconnect();
                    return;
                }
                return;
            default:
                long nowTick2 = this.time;
                RingPlugin tickRing2 = this.device;
                if (tickRing2.practiceClock.expired(nowTick2)) {
                    tickRing2.schedulePracticeTick();
                    return;
                }
                return;
        }
    }
}
