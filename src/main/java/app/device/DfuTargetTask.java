/*
 * Posted step of a firmware update's target scan. It acts only while the captured session is still
 * the plugin's firmwareSession and still holds the captured scanListener, so tasks left from a
 * replaced session or scan do nothing. Kind 0 ends the search. With a candidate address it stops
 * the DFU scan and starts the transfer to that address, and without one it fails the session. Any
 * other kind fails the session, whatever candidate was recorded.
 */
package app.device;

import java.util.Set;

public final class DfuTargetTask implements Runnable {
    public final int kind;
    public final RingPlugin device;
    public final DfuSession target;
    public final ScanListener tag;

    public DfuTargetTask(RingPlugin device, DfuSession scanTarget, ScanListener scanFilter, int kind) {
        this.kind = kind;
        this.device = device;
        this.target = scanTarget;
        this.tag = scanFilter;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Set<String> set = RingPlugin.supportedMethods;
                RingPlugin ringPlugin = this.device;
                DfuSession dfuSession = this.target;
                if (ringPlugin.firmwareSession == dfuSession && dfuSession.scanListener == this.tag) {
                    // A null candidate address means no target was found, and the session fails.
                    String address = dfuSession.candidateAddress;
                    if (address == null) {
                        ringPlugin.failFirmware(dfuSession, "failed", "DFU_TARGET_NOT_FOUND");
                        return;
                    } else {
                        ringPlugin.stopDfuScan(dfuSession);
                        ringPlugin.startFirmwareTransfer(dfuSession, address);
                        return;
                    }
                }
                return;
            default:
                RingPlugin ringPlugin2 = this.device;
                DfuSession dfuSession2 = this.target;
                // Fails with the same status and code as a kind 0 run that found no candidate.
                if (ringPlugin2.firmwareSession == dfuSession2 && dfuSession2.scanListener == this.tag) {
                    ringPlugin2.failFirmware(dfuSession2, "failed", "DFU_TARGET_NOT_FOUND");
                    return;
                }
                return;
        }
    }
}
