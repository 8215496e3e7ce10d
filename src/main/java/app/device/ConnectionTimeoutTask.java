/*
 * Delayed check posted for a connect or scan attempt. It acts only while the plugin's generation
 * equals the captured token and the captured address equals the plugin's userId, so a newer
 * attempt turns earlier checks into no-ops. Kind 0 tests the connection and any other kind tests
 * the scan.
 */
package app.device;

public final class ConnectionTimeoutTask implements Runnable {
    public final int kind;
    public final String address;
    public final RingPlugin device;
    public final int token;
    public final long waitMs;

    public ConnectionTimeoutTask(int loadToken, RingPlugin ringPlugin, String str, long j, int kind) {
        this.kind = kind;
        this.token = loadToken;
        this.device = ringPlugin;
        this.address = str;
        this.waitMs = j;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                if (this.token != this.device.generation) {
                    return;
                }
                String address = this.address;
                // A null captured address never matches, so the check returns without acting.
                if (address == null || !address.equals(this.device.userId)) {
                    return;
                }
                // Nothing happens unless deviceId is set and sessionClock reports waitMs as
                // expired. In that case an error event with code CONNECTION_TIMEOUT is emitted
                // first, and then the plugin disconnects.
                if (this.device.deviceId != null && this.device.sessionClock.expired(this.waitMs)) {
                    this.device.emit(t6.r_2.Y(new s6.c_2("type", "error"), new s6.c_2("code", "CONNECTION_TIMEOUT"), new s6.c_2("message", "连接指环超时，请确认指环在附近并有电后重试。")));
                    this.device.disconnect();
                    break;
                }
                break;
            default:
                if (this.token != this.device.generation || !d7.h_2.a(this.address, this.device.userId)) {
                    return;
                }
                // The scan stops with reason "timeout" only when scanClock reports waitMs as
                // expired.
                if (this.device.scanClock.expired(this.waitMs)) {
                    this.device.stopScan("timeout");
                    break;
                }
                break;
        }
    }
}
