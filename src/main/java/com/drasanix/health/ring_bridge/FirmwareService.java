/*
 * Extends the Nordic DFU base service and returns null as its notification target.
 */
package com.drasanix.health.ring_bridge;

import no.nordicsemi.android.dfu.DfuBaseService;

public final class FirmwareService extends DfuBaseService {
    @Override
    public final Class getNotificationTarget() {
        return null;
    }
}
