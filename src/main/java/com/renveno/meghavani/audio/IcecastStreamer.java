package com.renveno.meghavani.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.renveno.meghavani.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Streams one call to Icecast as the source of its mount: an HTTP PUT with Basic auth, then
 * AAC-LC in ADTS frames, encoded by MediaCodec from 16-bit mono PCM at {@link Config#SAMPLE_RATE}
 * read from the microphone or from a {@link FileSource}.
 *
 * <p>All work runs on one worker thread. The callbacks are posted to the main thread, and none
 * comes after {@link #stop()}.</p>
 */
public class IcecastStreamer {
    private static final String TAG = "IcecastStreamer";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Samples per encoder input chunk: one AAC-LC frame. */
    private static final int CHUNK = 1024;
    /** ADTS header length without CRC. */
    private static final int ADTS_LEN = 7;
    /** ADTS sampling-frequency index of Config.SAMPLE_RATE: its position in the standard's table. */
    private static final int FREQ_INDEX = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(Config.SAMPLE_RATE);

    public interface Callback {
        /** Icecast accepted the source; audio follows. */
        void onConnected();
        /** The connection was refused or broke; the stream is over. */
        void onError(String message);
        /** The file source has played all its files or was finished. */
        void onSourceFinished();
    }

    private final String mount;
    private final String streamName;
    private final String token;
    private final Callback cb;
    /** Null when streaming the microphone. */
    private final FileSource source;

    private volatile boolean held;
    private volatile boolean stopped;
    private volatile Socket socket;

    public IcecastStreamer(String mount, String streamName, String token, Callback cb) {
        this(mount, streamName, token, cb, null);
    }

    public IcecastStreamer(String mount, String streamName, String token, Callback cb, FileSource source) {
        this.mount = mount;
        this.streamName = streamName;
        this.token = token;
        this.cb = cb;
        this.source = source;
    }

    public void start() {
        new Thread(this::run, TAG).start();
    }

    /** Ends the stream. Closing the socket also wakes a worker blocked on a write. */
    public void stop() {
        stopped = true;
        Socket s = socket;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    /** While held, silence is sent instead of the source, so listeners stay connected. */
    public void setOnHold(boolean held) {
        this.held = held;
    }

    private void run() {
        AudioRecord record = null;
        MediaCodec codec = null;
        try {
            OutputStream out = connect();
            post(cb::onConnected);

            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    Config.SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, Config.AAC_BIT_RATE);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            if (source == null) {
                int min = AudioRecord.getMinBufferSize(Config.SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, Config.SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, CHUNK * 2 * 4));
                record.startRecording();
            }

            short[] pcm = new short[CHUNK];
            long samples = 0;
            long startNs = System.nanoTime();
            boolean eos = false;
            while (!stopped && !eos) {
                int n;
                if (source == null) {
                    n = record.read(pcm, 0, CHUNK);
                    if (n < 0) throw new IOException("Microphone read failed (" + n + ")");
                } else {
                    // Files decode faster than real time: keep to the clock, as the mic does.
                    long aheadMs = samples * 1000 / Config.SAMPLE_RATE
                            - (System.nanoTime() - startNs) / 1_000_000;
                    if (aheadMs > 0) Thread.sleep(aheadMs);
                    // On hold the files wait; silence goes out meanwhile.
                    n = held ? CHUNK : source.read(pcm);
                    eos = n < 0;
                    if (eos) n = 0;
                }
                if (held) Arrays.fill(pcm, 0, n, (short) 0);
                encode(codec, pcm, n, samples, eos, out);
                samples += n;
            }
            if (eos) post(cb::onSourceFinished);
        } catch (Exception e) {
            Log.w(TAG, "stream failed", e);
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            post(() -> cb.onError(message));
        } finally {
            if (record != null) {
                try { record.stop(); } catch (Exception ignored) {}
                record.release();
            }
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                codec.release();
            }
            if (source != null) source.close();
            Socket s = socket;
            if (s != null) try { s.close(); } catch (IOException ignored) {}
        }
    }

    /** Runs r on the main thread unless the stream was stopped meanwhile. */
    private void post(Runnable r) {
        MAIN.post(() -> { if (!stopped) r.run(); });
    }

    /**
     * Sends the source request and reads Icecast's answer. Returns the stream to write the audio
     * to once Icecast answers 200; any other answer (401 for a wrong password, 403 for a mount in
     * use) throws.
     */
    private OutputStream connect() throws IOException {
        Socket s = new Socket();
        socket = s;
        s.connect(new InetSocketAddress(Config.ICECAST_HOST, Config.ICECAST_PORT), 10000);
        s.setSoTimeout(10000);
        String auth = Base64.encodeToString((Config.ICECAST_SOURCE_USER + ":" + token)
                .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String request = "PUT " + mount + " HTTP/1.1\r\n"
                + "Host: " + Config.ICECAST_HOST + ":" + Config.ICECAST_PORT + "\r\n"
                + "Authorization: Basic " + auth + "\r\n"
                + "User-Agent: Meghavani\r\n"
                + "Content-Type: audio/aac\r\n"
                + "Ice-Name: " + streamName + "\r\n"
                + "Ice-Public: 0\r\n"
                + "\r\n";
        OutputStream out = s.getOutputStream();
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.flush();

        InputStream in = s.getInputStream();
        String status = readLine(in);
        if (status == null || !status.matches("HTTP/1\\.[01] 200( .*)?")) {
            throw new IOException("Icecast refused the stream: " + status);
        }
        // Skip the reply's headers.
        String line;
        do { line = readLine(in); } while (line != null && !line.isEmpty());
        s.setSoTimeout(0);
        return out;
    }

    /** One CRLF-terminated line without its end, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Queues n samples of pcm (and end of stream when eos) into the encoder and writes every
     * frame it has ready; at end of stream it waits for the encoder's last frame.
     */
    private void encode(MediaCodec codec, short[] pcm, int n, long firstSample, boolean eos,
                        OutputStream out) throws IOException {
        int off = 0;
        while (true) {
            int i = codec.dequeueInputBuffer(10_000);
            if (i < 0) {
                drain(codec, out, 0);
                continue;
            }
            ByteBuffer in = codec.getInputBuffer(i);
            ((Buffer) in).clear();
            int count = Math.min(n - off, in.remaining() / 2);
            in.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, off, count);
            off += count;
            boolean last = eos && off == n;
            codec.queueInputBuffer(i, 0, count * 2,
                    (firstSample + off - count) * 1_000_000L / Config.SAMPLE_RATE,
                    last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (off >= n) break;
        }
        if (!eos) {
            drain(codec, out, 0);
        } else {
            while (!drain(codec, out, 10_000) && !stopped) { }
        }
    }

    /** Writes the encoder's ready frames as ADTS; true once the end-of-stream buffer came out. */
    private boolean drain(MediaCodec codec, OutputStream out, long timeoutUs) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int i;
        while ((i = codec.dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (i < 0) continue; // output format or buffers changed
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                ByteBuffer data = codec.getOutputBuffer(i);
                ((Buffer) data).limit(info.offset + info.size).position(info.offset);
                byte[] frame = new byte[ADTS_LEN + info.size];
                adtsHeader(frame, frame.length);
                data.get(frame, ADTS_LEN, info.size);
                out.write(frame);
            }
            codec.releaseOutputBuffer(i, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true;
        }
        return false;
    }

    /** The 7-byte ADTS header (MPEG-4, AAC-LC, mono, no CRC) of a frame of frameLength bytes. */
    private static void adtsHeader(byte[] frame, int frameLength) {
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        int channels = 1;
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) (((profile - 1) << 6) | (FREQ_INDEX << 2) | (channels >> 2));
        frame[3] = (byte) (((channels & 3) << 6) | (frameLength >> 11));
        frame[4] = (byte) ((frameLength >> 3) & 0xFF);
        frame[5] = (byte) (((frameLength & 7) << 5) | 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
