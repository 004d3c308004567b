/*
 * Uploads the bytes behind a content URI to one endpoint in three steps: a JSON "init" post that
 * returns an upload id and chunk size, a loop of raw chunk posts each tagged with its byte offset,
 * and a JSON "finish" post. The byte count the server reports after each chunk becomes the next
 * offset; when it differs from the local count, the file stream is reopened and skipped forward to
 * it. Any exception once an id exists sends a best-effort "abort". Network I/O blocks the calling
 * thread, and only the callbacks are posted to the main looper. Each request carries the Bearer
 * token stored by Session.
 */
package com.renveno.meghavani.net;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;

import com.renveno.meghavani.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Uploads a lesson file to the course upload endpoint in chunks. When the
 * server reports a different received offset than expected, the local stream
 * is reopened and skipped forward to the server's offset.
 *
 * Callbacks are delivered on the main thread.
 */
public final class LessonUploader {

    private static final String TAG = "LessonUploader";
    private static final String ENDPOINT = Config.API_BASE + "course_upload.php";
    /**
     * Callbacks are posted here so they run on the main thread whatever thread calls upload.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Cb {
        /** Percent complete, 0–100. */
        void progress(int pct);
        /** Final result; message is the success line or the error. */
        void done(boolean ok, String message);
    }

    private LessonUploader() {}

    /** Best-effort file name for a picked URI. */
    public static String displayName(Context ctx, Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0 && !c.isNull(i)) return c.getString(i);
            }
        } catch (Exception ignored) { /* fall through */ }
        String last = uri.getLastPathSegment();
        return last == null ? "lesson" : last;
    }

    /** File size in bytes if the provider reports it, else -1. */
    public static long sizeOf(Context ctx, Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(OpenableColumns.SIZE);
                if (i >= 0 && !c.isNull(i)) return c.getLong(i);
            }
        } catch (Exception ignored) { /* fall through */ }
        return -1;
    }

    public static void upload(Context context, String courseId, String title, Uri uri, Cb cb) {
        Context ctx = context.getApplicationContext();
        // Declared outside the try so the catch block can abort the server-side upload. It stays
        // null if init fails, so no abort is sent then.
        String uploadId = null;
        try {
            String name = displayName(ctx, uri);
            long total = sizeOf(ctx, uri);
            if (total <= 0) throw new Exception("Could not read that file");

            // 1) init
            JSONObject init = new JSONObject();
            init.put("action", "init");
            init.put("course_id", courseId);
            init.put("title", title);
            init.put("filename", name);
            init.put("total_size", total);
            JSONObject initResp = postJson(ctx, ENDPOINT, init);
            uploadId = initResp.optString("upload_id");
            // Uses the server's chunk size, 1 MiB if absent, but never less than 64 KiB. For
            // example, a reply of 16384 gives 65536. The read buffer is allocated at this size.
            int chunk = Math.max(64 * 1024, initResp.optInt("chunk_size", 1024 * 1024));

            // 2) stream chunks, resyncing to the server's offset when it differs
            long sent = 0;
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            try {
                if (in == null) throw new Exception("Could not open that file");
                byte[] buf = new byte[chunk];
                int n;
                // Stops when the server's count reaches total or the stream has nothing left
                // (readFully returns 0).
                while (sent < total && (n = readFully(in, buf)) > 0) {
                    long received = postChunk(ctx, uploadId, sent, buf, n);
                    if (received < 0) throw new Exception("Upload rejected by server");
                    // Example: sent 0, n 1048576, server says 524288, so the stream is reopened,
                    // the first 524288 bytes are skipped, and the next read resends from there.
                    // Skipping starts from a fresh stream, so the offset is absolute.
                    long expected = sent + n;
                    if (received != expected) {
                        Log.w(TAG, "resync: had " + expected + ", server " + received);
                        in.close();
                        in = ctx.getContentResolver().openInputStream(uri);
                        if (in == null) throw new Exception("Could not reopen that file");
                        skipFully(in, received);
                    }
                    // The multiplication is done in long, so large files don't overflow. For
                    // example, 3 MiB received of 12 MiB gives 25.
                    final int pct = (int) (received * 100 / total);
                    if (cb != null) MAIN.post(() -> cb.progress(pct));
                    // Adopting the server's count keeps the next chunk's offset parameter in step
                    // with what the server holds.
                    sent = received;
                }
            } finally {
                // Closes whichever stream is current, including one reopened during a resync.
                if (in != null) try { in.close(); } catch (Exception ignored) {}
            }

            // 3) finish
            JSONObject fin = new JSONObject();
            fin.put("action", "finish");
            fin.put("upload_id", uploadId);
            // readJson throws unless the reply has ok true, so a rejected finish goes to the abort
            // path.
            postJson(ctx, ENDPOINT, fin);
            if (cb != null) MAIN.post(() -> cb.done(true, "Lesson added"));
        } catch (Exception e) {
            // optString gives an empty string when init returned no upload_id. That case and a
            // null id both skip the abort.
            if (uploadId != null && !uploadId.isEmpty()) abort(ctx, uploadId);
            String msg = e.getMessage() == null ? "Upload failed" : e.getMessage();
            Log.w(TAG, "upload failed: " + msg);
            if (cb != null) MAIN.post(() -> cb.done(false, msg));
        }
    }

    // ---- helpers ----

    private static void abort(Context ctx, String uploadId) {
        try {
            JSONObject a = new JSONObject();
            a.put("action", "abort");
            a.put("upload_id", uploadId);
            postJson(ctx, ENDPOINT, a);
        } catch (Exception ignored) {}
    }

    /** Read until the buffer is full or EOF; returns bytes read (0 => nothing left). */
    private static int readFully(InputStream in, byte[] buf) throws Exception {
        int got = 0;
        while (got < buf.length) {
            int r = in.read(buf, got, buf.length - got);
            if (r < 0) break;
            got += r;
        }
        return got;
    }

    /**
     * skip may return 0 before the end of the stream, so it falls back to reading into a scratch
     * buffer. A read of -1 means the file is shorter than the bytes to skip.
     */
    private static void skipFully(InputStream in, long bytes) throws Exception {
        long left = bytes;
        byte[] sink = new byte[64 * 1024];
        while (left > 0) {
            long s = in.skip(left);
            if (s > 0) { left -= s; continue; }
            int r = in.read(sink, 0, (int) Math.min(sink.length, left));
            if (r < 0) throw new Exception("File ended early");
            left -= r;
        }
    }

    /** Small JSON POST with Bearer auth. Throws with the server "error" on failure. */
    private static JSONObject postJson(Context ctx, String url, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            auth(ctx, c);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return readJson(c);
        } finally { c.disconnect(); }
    }

    /** POST one chunk. Returns the server's received count (also on a 409 mismatch), or -1 if it is missing. */
    private static long postChunk(Context ctx, String uploadId, long offset,
                                  byte[] buf, int len) throws Exception {
        // The offset travels in the query string and the body is only the raw chunk bytes.
        String u = ENDPOINT + "?action=chunk&upload_id=" + uploadId + "&offset=" + offset;
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(60000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            // Declaring the exact length lets the body stream out without being buffered whole
            // first.
            c.setFixedLengthStreamingMode(len);
            auth(ctx, c);
            try (OutputStream os = c.getOutputStream()) {
                os.write(buf, 0, len);
            }
            int code = c.getResponseCode();
            JSONObject resp = parse(c, code);
            // A 409 is not treated as an error. Its received count is returned so the caller can
            // resync.
            if (code == 409) return resp.optLong("received", -1); // mismatch → resync
            if (code >= 400) throw new Exception(resp.optString("error", "Server error " + code));
            // A 2xx reply without received yields -1, which upload turns into a rejection.
            return resp.optLong("received", -1);
        } finally { c.disconnect(); }
    }

    private static void auth(Context ctx, HttpURLConnection c) {
        String tok = Session.token(ctx);
        // With no stored token, the request goes out without an Authorization header.
        if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
    }

    private static JSONObject readJson(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        JSONObject resp = parse(c, code);
        // Success needs both a status below 400 and "ok": true in the body.
        if (code >= 400 || !resp.optBoolean("ok", false)) {
            throw new Exception(resp.optString("error", "Server error " + code));
        }
        return resp;
    }

    private static JSONObject parse(HttpURLConnection c, int code) throws Exception {
        // Status 400 and above read the error stream. A null stream leaves the body empty, which
        // fails parsing and becomes "Server error " plus the code.
        InputStream is = (code < 400) ? c.getInputStream() : c.getErrorStream();
        StringBuilder sb = new StringBuilder();
        if (is != null) {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                // readLine drops line breaks, which doesn't change how the JSON parses.
                String line; while ((line = r.readLine()) != null) sb.append(line);
            }
        }
        try {
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            throw new Exception("Server error " + code); // non-JSON body
        }
    }
}
