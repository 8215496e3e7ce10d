/*
 * Runs one deferred action picked by the integer kind given at construction, with index and target
 * read differently for each kind. Kinds 0 to 5 each cast target to their own type, and any other
 * kind treats target as a RingPlugin. The kind and target are fixed at construction, so a
 * mismatched pair only fails with a ClassCastException when run is called. The constructor taking
 * a j0_2 ignores its flag argument and always selects kind 4.
 */
package ce.com.cenewbluesdk.proxy;

import a4.d_2;

import android.os.Looper;

import app.audio.SpeechCapture;

import app.device.RingPlugin;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

import f6.g_2;

import io.flutter.plugin.platform.e_2;

import java.util.Arrays;

import m0.f_2;

import o0.d0_2;
import o0.h0_2;

import o1.f0_2;

import q1.x_2;

import s0.j0_2;
import s0.s_2;

import t6.r_2;

public final class ActionRunnable implements Runnable {
    public final int index;
    public final int kind;
    public final Object target;

    public ActionRunnable(int index, int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    public ActionRunnable(j0_2 owner, int index, boolean flag) {
        super();
        this.kind = 4;
        this.target = owner;
        this.index = index;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The index is passed on as the new connection state.
                SrCallbackIdentity.notifyStateChange(((CEBlueToothBase.ConnectStateListener) this.target), this.index);
                break;
            }
            case 1: {
                e_2 platform = (e_2) this.target;
                // bit 4 of the system UI flags decides which visibility is reported
                int flagBit = this.index & 4;
                a4.a_2 channelHolder = (a4.a_2) platform.b.d;
                // Index 6 has the value-4 bit set, so it reports FALSE; index 2 has it clear, so
                // it reports TRUE.
                if (flagBit == 0) {
                    ((d_2) channelHolder.b).l("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                } else {
                    ((d_2) channelHolder.b).l("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                }
                break;
            }
            case 2: {
                f_2 focusHolder = (f_2) this.target;
                int focusChange = this.index;
                focusHolder.b.onAudioFocusChange(focusChange);
                break;
            }
            case 3: {
                SpeechCapture capture = (SpeechCapture) this.target;
                int session = this.index;
                // A run queued for an earlier session does nothing once sessionId has moved on or
                // capture has stopped.
                if (capture.capturing.get() && session == capture.sessionId) {
                    g_2 eventSink = capture.eventSink;
                    if (eventSink != null) {
                        // The error event goes out before stop, and it is skipped when no sink is
                        // attached, but the capture is still stopped.
                        eventSink.b(r_2.Y(new s6.c_2("type", "error"), new s6.c_2("code", "MIC_INTERRUPTED")));
                    }
                    capture.stop();
                }
                break;
            }
            case 4: {
                j0_2 owner = (j0_2) this.target;
                int position = this.index;
                t0.c_2 collector = owner.x;
                int entryValue = owner.a[position].a.b;
                collector.L(collector.K(), 1033, new x_2(23));
                break;
            }
            case 5: {
                f0_2 source = (f0_2) this.target;
                int value = this.index;
                s0.x_2 player = source.b;
                String tag = h0_2.a_3;
                h.b_2 listeners = player.a.D;
                s_2 event = new s_2(value, 2);
                listeners.getClass();
                // Passes to f7.c_2.t whether the current thread's Looper is the one held through
                // listeners.c.
                f7.c_2.t(Looper.myLooper() == ((d0_2) listeners.c).a.getLooper());
                // The counter is raised before the event is queued with the listeners and the
                // value is applied.
                listeners.a++;
                listeners.d(new b1.d_2(10, listeners, event));
                Integer pending = (Integer) listeners.e;
                listeners.g(value);
                break;
            }
            default: {
                RingPlugin plugin = (RingPlugin) this.target;
                // Only a run whose index matches the plugin's current generation disconnects; a
                // run scheduled for an older generation is ignored.
                if (plugin.generation == this.index) {
                    plugin.disconnect();
                }
                break;
            }
        }
    }
}
