/*
 * Deferred callback whose run performs one of seven actions chosen by kind, on a target cast to
 * the type that kind expects. SrCallbackIdentity builds kind 0 tasks to forward a Bluetooth
 * connection state while the Binder identity is cleared. The other kinds send a system UI change,
 * pass on audio focus, stop an interrupted mic stream, record a collector event, update a value
 * tracker or expire a plugin. A target that does not match its kind makes run throw
 * ClassCastException.
 */
package ce.com.cenewbluesdk.proxy;

import android.os.Looper;

import app.ble.sync.RingBridgePlugin;

import analytics.EventCollector;

import audio.AudioFocusForwarder;

import callbacks.EventCallback;

import ce.com.cenewbluesdk.bluetooth.CEBlueToothBase;

import channels.MethodSender;
import channels.SystemUiChannel;

import decoding.MetadataDecoder;

import events.EventEmitter;

import io.flutter.plugin.platform.e_2;

import java.util.Arrays;

import maps.MapBuilder;

import mediautil.LooperHandler;
import mediautil.PlatformInfo;

import pairs.KeyValue;

import playback.PlayerComponent;

import playercore.IntEventTask;
import playercore.PlayerOutput;
import playercore.TrackRendererSet;

import tasks.QueuedTask;

import tracking.ValueTracker;

import voice.MicStreamer;

/** Deferred callback; {@code kind} selects which action {@link #run()} performs. */
public final class ProxyEventTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    /**
     * Always kind 4, with arg used as an index into the renderer set's items.
     */
    public ProxyEventTask(final TrackRendererSet target, final int arg, final boolean marker) {
        super();
        this.kind = 4;
        this.target = target;
        this.arg = arg;
    }

    /**
     * The argument order is value, then kind, then target.
     */
    public ProxyEventTask(final int n, final int kind, final Object target) {
        super();
        this.kind = kind;
        this.target = target;
        this.arg = n;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                SrCallbackIdentity.notifyConnectState((CEBlueToothBase.ConnectStateListener) this.target, this.arg);
                return;
            case 1:
                {
                    e_2 platform = (e_2) this.target;
                    int fullscreen = this.arg & 4;
                    SystemUiChannel channel = (SystemUiChannel) platform.b.d;
                    // Only bit 4 of arg counts. Example: arg 6 has it set and sends FALSE; arg 3
                    // has it clear and sends TRUE.
                    if (fullscreen == 0) {
                        ((MethodSender) channel.sender).invoke("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                    } else {
                        ((MethodSender) channel.sender).invoke("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                    }
                    return;
                }
            case 2:
                ((AudioFocusForwarder) this.target).listener.onAudioFocusChange(this.arg);
                return;
            case 3:
                {
                    MicStreamer streamer = (MicStreamer) this.target;
                    // Acts only while the streamer is running and arg matches its current session,
                    // so a stale interruption is ignored.
                    if (streamer.running.get() && this.arg == streamer.sessionId) {
                        EventEmitter sink = streamer.sink;
                        if (sink != null) {
                            sink.send(MapBuilder.mapOf(new KeyValue("type", "error"), new KeyValue("code", "MIC_INTERRUPTED")));
                        }
                        // The stream is stopped even when no sink is attached to receive the
                        // error.
                        streamer.stop();
                    }
                    return;
                }
            case 4:
                {
                    TrackRendererSet rendererSet = (TrackRendererSet) this.target;
                    EventCollector collector = rendererSet.collector;
                    // arg must be a valid index into items, or the array access throws before
                    // anything is recorded.
                    int index = rendererSet.items[this.arg].source.index;
                    collector.record(collector.currentContext(), 1033, new EventCallback(23));
                    return;
                }
            case 5:
                {
                    PlayerComponent component = (PlayerComponent) this.target;
                    int value = this.arg;
                    PlayerOutput output = component.output;
                    String str = PlatformInfo.DESCRIPTION;
                    ValueTracker tracker = output.player.valueTracker;
                    IntEventTask task = new IntEventTask(value, 2);
                    // Requires being on the tracker handler's looper thread; the pending count
                    // rises before the update task is posted.
                    MetadataDecoder.checkState(Looper.myLooper() == ((LooperHandler) tracker.handler).handler.getLooper());
                    tracker.pendingUpdates++;
                    tracker.post(new QueuedTask(10, tracker, task));
                    Integer current = (Integer) tracker.value;
                    tracker.set(value);
                    return;
                }
            default:
                {
                    RingBridgePlugin plugin = (RingBridgePlugin) this.target;
                    // Expires the plugin only if no newer connection has replaced the token
                    // captured in arg.
                    if (plugin.connectionToken == this.arg) {
                        plugin.expire();
                    }
                    return;
                }
        }
    }

}
