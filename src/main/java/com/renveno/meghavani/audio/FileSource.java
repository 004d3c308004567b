package com.renveno.meghavani.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.renveno.meghavani.Config;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The music files of a file-mode call, played in the order they were added. Each file is decoded
 * (MediaExtractor + MediaCodec), downmixed to mono and resampled to {@link Config#SAMPLE_RATE}
 * for the {@link IcecastStreamer}. Files may be added while the call is live; the source is done
 * once its queue has played out, or at once after {@link #finish()}.
 */
public class FileSource {
    private static final String TAG = "FileSource";

    private final Context ctx;
    private final ArrayDeque<Uri> queue = new ArrayDeque<>();
    private volatile boolean finished;

    // Decoding state, used on the streamer's thread only.
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private boolean inputDone;
    private int channels = 1;
    /** Source samples per output sample. */
    private double step = 1;
    /** Decoded mono samples at the file's rate, and the read position among them. */
    private short[] buf = new short[0];
    private int bufLen;
    private double pos;

    public FileSource(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** Queues a file behind the others; it is played if the call is still running by then. */
    public synchronized void add(Uri uri) {
        queue.add(uri);
    }

    /** Ends the file call: the streamer sees the end at its next read. */
    public void finish() {
        finished = true;
    }

    /**
     * Fills pcm with up to pcm.length samples and returns their count, or -1 once finished or
     * once every queued file has played.
     */
    int read(short[] pcm) {
        int n = 0;
        while (n < pcm.length && !finished) {
            int i = (int) pos;
            if (i + 1 >= bufLen) {
                if (!decodeMore()) break;
                continue;
            }
            // Linear interpolation between the two source samples around pos.
            pcm[n++] = (short) Math.round(buf[i] + (buf[i + 1] - buf[i]) * (pos - i));
            pos += step;
        }
        return n == 0 ? -1 : n;
    }

    /** Releases the file being decoded. */
    void close() {
        if (decoder != null) {
            try { decoder.stop(); } catch (Exception ignored) {}
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    /** Appends the next decoded block to buf, opening the next file as needed; false if none is left. */
    private boolean decodeMore() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!finished) {
            if (decoder == null && !openNext()) return false;
            try {
                if (!inputDone) feed();
                int i = decoder.dequeueOutputBuffer(info, 10_000);
                if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    setFormat(decoder.getOutputFormat());
                    continue;
                }
                if (i < 0) continue;
                ByteBuffer out = decoder.getOutputBuffer(i);
                ((Buffer) out).limit(info.offset + info.size).position(info.offset);
                int frames = append(out.order(ByteOrder.nativeOrder()).asShortBuffer());
                decoder.releaseOutputBuffer(i, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) close();
                if (frames > 0) return true;
            } catch (Exception e) {
                // A file that fails halfway is cut short; the next one follows.
                Log.w(TAG, "decoding failed", e);
                close();
            }
        }
        return false;
    }

    /** Moves one compressed sample from the extractor into the decoder, or its end of stream. */
    private void feed() {
        int i = decoder.dequeueInputBuffer(10_000);
        if (i < 0) return;
        ByteBuffer in = decoder.getInputBuffer(i);
        int size = extractor.readSampleData(in, 0);
        if (size < 0) {
            decoder.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
        } else {
            decoder.queueInputBuffer(i, 0, size, extractor.getSampleTime(), 0);
            extractor.advance();
        }
    }

    /** Opens the next queued file that has an audio track; false when the queue is empty. */
    private boolean openNext() {
        while (true) {
            Uri uri;
            synchronized (this) {
                uri = queue.poll();
            }
            if (uri == null) return false;
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(ctx, uri, null);
                for (int t = 0; t < extractor.getTrackCount(); t++) {
                    MediaFormat format = extractor.getTrackFormat(t);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime == null || !mime.startsWith("audio/")) continue;
                    extractor.selectTrack(t);
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, null, null, 0);
                    decoder.start();
                    setFormat(format);
                    inputDone = false;
                    return true;
                }
                throw new IOException("no audio track");
            } catch (Exception e) {
                Log.w(TAG, "cannot play " + uri, e);
                close();
            }
        }
    }

    private void setFormat(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            step = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) / (double) Config.SAMPLE_RATE;
        }
    }

    /** Downmixes interleaved 16-bit PCM to mono at the end of buf; returns the frames added. */
    private int append(ShortBuffer pcm) {
        int frames = pcm.remaining() / channels;
        // Drop what is consumed, keeping the sample the next interpolation starts from.
        int drop = Math.min((int) pos, bufLen);
        System.arraycopy(buf, drop, buf, 0, bufLen - drop);
        bufLen -= drop;
        pos -= drop;
        if (buf.length < bufLen + frames) buf = Arrays.copyOf(buf, bufLen + frames);
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++) sum += pcm.get();
            buf[bufLen++] = (short) (sum / channels);
        }
        return frames;
    }
}
