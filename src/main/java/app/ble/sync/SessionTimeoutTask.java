/*
 * Runs delayed timeout and tick work for practice, recording, oxygen and sport-mode sessions,
 * chosen by the action code. Each task carries the clock token taken when it was scheduled. It
 * acts only while the matching clock still reports that token as current, so work posted for an
 * earlier session becomes a no-op once that clock has moved on.
 */
package app.ble.sync;

public final class SessionTimeoutTask implements Runnable {
    public final int action;
    public final RingBridgePlugin plugin;
    public final long token;

    public SessionTimeoutTask(RingBridgePlugin plugin, long clock, int i) {
        this.action = i;
        this.plugin = plugin;
        this.token = clock;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                long clock = this.token;
                RingBridgePlugin ringBridgePlugin = this.plugin;
                if (ringBridgePlugin.practiceClock.isCurrent(clock)) {
                    ringBridgePlugin.endPractice("completed");
                    return;
                }
                return;
            // Action 1 fires only if recording never started, and it fails the recording as
            // unsupported. The trailing 4 here and 6 in action 2 are passed to endRecordingDefault as
            // given.
            case 1:
                long clock2 = this.token;
                RingBridgePlugin ringBridgePlugin2 = this.plugin;
                if (ringBridgePlugin2.recordingClock.isCurrent(clock2) && !ringBridgePlugin2.recordingStarted) {
                    RingBridgePlugin.endRecordingDefault(ringBridgePlugin2, "failed", "RECORDING_UNSUPPORTED", 4);
                    return;
                }
                return;
            case 2:
                long clock3 = this.token;
                RingBridgePlugin ringBridgePlugin3 = this.plugin;
                if (ringBridgePlugin3.recordingClock.isCurrent(clock3)) {
                    RingBridgePlugin.endRecordingDefault(ringBridgePlugin3, "completed", null, 6);
                    return;
                }
                return;
            // Actions 3 and 5 behave identically: each advances the practice session by one tick
            // while its clock is current.
            case 3:
                long clock4 = this.token;
                RingBridgePlugin ringBridgePlugin4 = this.plugin;
                if (ringBridgePlugin4.practiceClock.isCurrent(clock4)) {
                    ringBridgePlugin4.practiceTick();
                    return;
                }
                return;
            // An oxygen setting that gets no reply in time is completed with a timeout code, and
            // then the connection is dropped.
            case 4:
                long clock5 = this.token;
                RingBridgePlugin ringBridgePlugin5 = this.plugin;
                if (ringBridgePlugin5.oxygenClock.isCurrent(clock5)) {
                    ringBridgePlugin5.completeOxygenSetting("OXYGEN_TIMEOUT");
                    ringBridgePlugin5.disconnect();
                    return;
                }
                return;
            case 5:
                long clock6 = this.token;
                RingBridgePlugin ringBridgePlugin6 = this.plugin;
                if (ringBridgePlugin6.practiceClock.isCurrent(clock6)) {
                    ringBridgePlugin6.practiceTick();
                    return;
                }
                return;
            // Every other action code, 6 or above included, is handled as the sport-mode no-reply
            // timeout.
            default:
                long clock7 = this.token;
                RingBridgePlugin ringBridgePlugin7 = this.plugin;
                if (ringBridgePlugin7.sportModeClock.isCurrent(clock7)) {
                    ringBridgePlugin7.completeSportMode("SPORT_MODE_NO_REPLY");
                    return;
                }
                return;
        }
    }
}
