/*
 * Renderer that reads metadata samples, decodes them with a decoder from the factory and keeps one
 * pending Metadata until the playback position reaches it. render reads at most one sample ahead,
 * expands nested entries through decodeEntries and publishes the pending item when it is due.
 * Publishing goes through a Handler on the given looper, or runs directly when no looper is given.
 * publishMetadata merges the entries into the player's accumulated media info and queues listener
 * events. onFormatsChanged must run before samples are decoded, because it creates the decoder and
 * sets the stream offset that all relative times depend on.
 */
package app.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ce.com.cenewbluesdk.proxy.ProxyCallback;

import decoding.MetadataDecoder;

import holders.FormatHolder;

import mediabuffer.InputBuffer;

import mediasource.DeviceInfo;
import mediasource.Log2;

import java.util.ArrayList;

import mediacommon.MediaInfo;
import mediacommon.MediaInfoBuilder;
import mediacommon.Metadata;
import mediacommon.MetadataEntry;
import mediacommon.TrackFormat;

import mediautil.ListenerQueue;
import mediautil.PlatformInfo;

import playercore.PlayerCore;
import playercore.PlayerOutput;
import playercore.RendererBase;

public final class MetadataRenderer extends RendererBase implements Handler.Callback {

    private static final String TAG = "MetadataRenderer";
    /**
     * Equals Long.MIN_VALUE + 1 and marks a time as unset; toRelativeTime requires that neither
     * input holds it.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    private static final int RESULT_BUFFER_READ = -4;
    private static final int RESULT_FORMAT_READ = -5;

    public final MetadataDecoderFactory decoderFactory;
    public final InputBuffer buffer;
    public final PlayerOutput output;
    public final Handler handler;

    public MetadataDecoder decoder;

    public boolean inputEnded;
    public boolean outputEnded;
    public Metadata pendingMetadata;
    public long streamOffsetUs;
    public long lastTime;

    public MetadataRenderer(PlayerOutput output, Looper looper) {
        super(5);
        this.output = output;
        // With a null looper there is no handler, so render publishes synchronously on its own
        // thread.
        handler = looper == null ? null : new Handler(looper, this);
        decoderFactory = MetadataDecoderFactory.DEFAULT;
        buffer = new InputBuffer(1);
        // Stays unset until onFormatsChanged supplies an offset.
        streamOffsetUs = TIME_UNSET;
    }

    @Override
    public int formatSupport(TrackFormat format) {
        if (decoderFactory.supportsFormat(format)) {
            // A supported format reports 4 when cryptoType is 0 and 2 otherwise; any unsupported
            // format reports 0.
            return RendererBase.capabilities(
                format.cryptoType == 0 ? 4 : 2,
                0,
                0,
                0);
        }
        return RendererBase.capabilities(0, 0, 0, 0);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return outputEnded;
    }

    @Override
    public String rendererName() {
        return TAG;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        boolean renderedFirstMetadata = true;
        while (renderedFirstMetadata) {
            // A new sample is read only while nothing is pending, so at most one Metadata waits at
            // a time.
            if (!inputEnded && pendingMetadata == null) {
                buffer.clear();
                FormatHolder formatHolder = this.formatHolder;
                formatHolder.clear();
                int result = readData(formatHolder, buffer, 0);
                if (result == RESULT_BUFFER_READ) {
                    if (buffer.hasFlag(4)) {
                        inputEnded = true;
                    } else if (buffer.timeUs >= this.readStartUs) {

                        // Carries the subsampleOffsetUs from the last format read into the buffer
                        // before it is decoded.
                        buffer.subsampleOffsetUs = lastTime;
                        buffer.flip();
                        MetadataDecoder currentDecoder = decoder;
                        String str = PlatformInfo.DESCRIPTION;
                        // Uses the decoder created by onFormatsChanged, which must already have
                        // run.
                        Metadata metadata = currentDecoder.decode(buffer);
                        if (metadata != null) {
                            ArrayList<MetadataEntry> entries = new ArrayList<>(metadata.entries.length);
                            decodeEntries(metadata, entries);
                            if (!entries.isEmpty()) {
                                // Example: timeUs 5,000,000 with streamOffsetUs 1,000,000 is
                                // stored as 4,000,000. If every entry decodes to nothing, no
                                // Metadata is kept.
                                pendingMetadata =
                                    new Metadata(toRelativeTime(buffer.timeUs), entries.toArray(new MetadataEntry[0]));
                            }
                        }
                   }
                } else if (result == RESULT_FORMAT_READ) {
                    TrackFormat format = (TrackFormat) formatHolder.format;

                    lastTime = format.subsampleOffsetUs;
                }
            }

            Metadata pending = pendingMetadata;
            // Example: pending at 4,000,000, positionUs 5,200,000 and offset 1,000,000 give
            // 4,200,000, so the item is published now.
            if (pending != null && pending.timeUs <= toRelativeTime(positionUs)) {
                Metadata readyMetadata = pendingMetadata;
                if (handler != null) {
                    handler.obtainMessage(1, readyMetadata).sendToTarget();
                } else {
                    publishMetadata(readyMetadata);
                }
                pendingMetadata = null;
                // After a publish the loop runs again to read the next sample; otherwise render
                // returns.
                renderedFirstMetadata = true;
            } else {
                renderedFirstMetadata = false;
            }



            // Output ends only once input has ended and the last pending item has been published.
            if (inputEnded && pendingMetadata == null) {
                outputEnded = true;
            }
        }
    }

    /**
     * Walks the entries in order. Entries whose format the factory can decode are replaced by
     * their decoded children, recursively; all others are kept as they are. An entry that decodes
     * to null adds nothing.
     */
    public void decodeEntries(Metadata metadata, ArrayList<MetadataEntry> decodedEntries) {
        for (int i = 0; i < metadata.entries.length; i++) {
            MetadataEntry entry = metadata.entries[i];
            TrackFormat format = entry.format();
            if (format != null && decoderFactory.supportsFormat(format)) {

                MetadataDecoder decoder = decoderFactory.createDecoder(format);
                byte[] metadataBytes = metadata.entries[i].bytes();
                // Throws NullPointerException on null bytes before the shared buffer is touched.
                metadataBytes.getClass();
                // Reuses the renderer's sample buffer, which is safe here because render has
                // already decoded the outer sample.
                buffer.clear();
                buffer.ensureCapacity(metadataBytes.length);
                buffer.data.put(metadataBytes);
                buffer.flip();
                Metadata innerMetadata = decoder.decode(buffer);
                if (innerMetadata != null) {
                    decodeEntries(innerMetadata, decodedEntries);
                }
            } else {
                decodedEntries.add(metadata.entries[i]);
            }
        }
    }

    /**
     * Requires both the time and the stream offset to be set; the result is the time minus the
     * offset.
     */
    public long toRelativeTime(long timeUs) {
        MetadataDecoder.checkState(timeUs != TIME_UNSET);
        MetadataDecoder.checkState(streamOffsetUs != TIME_UNSET);
        return timeUs - streamOffsetUs;
    }

    public void publishMetadata(Metadata metadata) {
        PlayerOutput output = this.output;
        PlayerCore player = output.player;
        MediaInfo priorMediaMetadata = player.accumulatedMediaInfo;
        ListenerQueue listeners = player.listeners;

        // Starts from the accumulated info, so each publish layers its entries on top of earlier
        // ones.
        MediaInfoBuilder mediaMetadataBuilder = priorMediaMetadata.buildUpon();
        for (int i = 0; i < metadata.entries.length; i++) {
            MetadataEntry wrappedMetadata = metadata.entries[i];
            wrappedMetadata.applyTo(mediaMetadataBuilder);
        }
        player.accumulatedMediaInfo = new MediaInfo(mediaMetadataBuilder);
        MediaInfo mediaMetadata = player.buildMediaInfo();
        // Event 14 is queued only when the rebuilt info differs; event 28, carrying the metadata,
        // is queued on every publish.
        if (!mediaMetadata.equals(player.mediaInfo)) {
            player.mediaInfo = mediaMetadata;

            listeners.queue(
                14,  new ProxyCallback(19, output));
        }
        listeners.queue(28,  new ProxyCallback(20, metadata));
        listeners.flush();
    }

    @Override
    public void onRelease() {
        pendingMetadata = null;
        decoder = null;
        streamOffsetUs = TIME_UNSET;
    }

    @Override
    public void onReset(long positionUs, boolean joining, boolean resetPositions) {
        // Decoder and stream offset survive a reset; only pending output and end flags are
        // cleared.
        pendingMetadata = null;

        inputEnded = false;
        outputEnded = false;
    }

    @Override
    public void onFormatsChanged(TrackFormat[] formats, long startPositionUs, long offsetUs, DeviceInfo mediaPeriodId) {
        // Only the first format of the stream selects the decoder.
        decoder = decoderFactory.createDecoder(formats[0]);

        Metadata metadata = pendingMetadata;
        if (metadata != null) {
            // Turns the stored relative time back to absolute and rebases it on the new offset.
            // Example: 4,000,000 with old offset 1,000,000 and new offset 3,000,000 gives
            // 2,000,000. Pending data exists only after an offset was set, so the old offset is
            // never unset here.
            long presentationTimeUs = (metadata.timeUs + streamOffsetUs) - offsetUs;

            metadata =
                (metadata.timeUs != presentationTimeUs)
                    ? new Metadata(presentationTimeUs, metadata.entries)
                    : metadata;
            pendingMetadata = metadata;
        }
        streamOffsetUs = offsetUs;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Matches the 1 used by render's obtainMessage, so publishing happens on the looper's
        // thread.
        if (msg.what == 1) {
            publishMetadata((Metadata) msg.obj);
            return true;
        } else {
            Log2.unhandled();
            return false;
        }
    }
}
