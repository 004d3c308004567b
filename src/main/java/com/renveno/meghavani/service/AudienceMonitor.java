package com.renveno.meghavani.service;

import com.renveno.meghavani.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls the live listener count of the audio mount once per
 * {@value #PERIOD_SECS} s and keeps the running average + peak for the call log.
 *
 * <p>The primary source is the website's JSON endpoint,
 * {@code listeners.php?mount=…}. If that call fails it falls back to the
 * Icecast {@code status-json.xsl} poll.</p>
 *
 * <p>Both reads are synchronous and are therefore done on a private worker
 * thread; the result is reported on that same thread.</p>
 */
public class AudienceMonitor {

    public interface Callback {
        /** @param listeners current listeners on our mount (best effort, may be 0) */
        void onListeners(int listeners);
    }

    /**
     * Also the delay before the first poll. With a fixed delay, the next poll starts this long
     * after the previous one ends, so polls never overlap and a slow poll stretches the interval.
     */
    private static final int PERIOD_SECS = 5;

    private final String mount;               // e.g. "/userId"
    private final Callback callback;
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();

    /**
     * Only successful polls are counted, so a poll that fails on both sources leaves the average
     * and the peak untouched. Example: readings 3, 5 and 0 give total 8, samples 3, average 2.67
     * and max 5.
     */
    private long samples = 0;
    private long total = 0;                   // sum of listener counts
    private int max = 0;

    public AudienceMonitor(String mount, Callback callback) {
        this.mount = mount;
        this.callback = callback;
    }

    public void start() {
        exec.scheduleWithFixedDelay(this::sample, PERIOD_SECS, PERIOD_SECS, TimeUnit.SECONDS);
    }

    public void stop() {
        // Interrupts a poll in flight. The executor cannot be restarted, so start() after stop()
        // is rejected.
        exec.shutdownNow();
    }

    /** Average audience over the call so far (0 if nothing was sampled). */
    public synchronized double avgListeners() {
        return samples == 0 ? 0 : (double) total / samples;
    }

    public synchronized int maxListeners() {
        return max;
    }

    private void sample() {
        int listeners;
        try {
            listeners = fetchFromApi();
        } catch (Exception apiFail) {
            try {
                listeners = fetchFromIcecast();
            } catch (Exception e) {
                // Both sources unreachable — silent; monitoring must never disturb the audio.
                return;
            }
        }
        // Uses the same lock as avgListeners() and maxListeners(), which other threads read.
        synchronized (this) {
            samples++;
            total += listeners;
            if (listeners > max) max = listeners;
        }
        if (callback != null) callback.onListeners(listeners);
    }

    /** GET {@code listeners.php?mount=…} → {@code {"ok":true,"listeners":N}}. */
    private int fetchFromApi() throws Exception {
        // mount starts with "/" — strip it for the URL's mount param.
        String id = mount.substring(1);
        // An "ok" that is false or absent, a missing "listeners" field, or a mount without its
        // leading character all throw here, and sample() then falls back to the Icecast poll.
        JSONObject json = new JSONObject(fetch(Config.API_BASE + "listeners.php?mount=" + id));
        if (!json.optBoolean("ok", false)) throw new Exception("listeners.php error");
        return json.getInt("listeners");
    }

    /** Fallback: poll Icecast's JSON status and pick our mount point. */
    private int fetchFromIcecast() throws Exception {
        JSONObject status = new JSONObject(fetch("http://" + Config.ICECAST_HOST + ":"
                + Config.ICECAST_PORT + "/status-json.xsl"));
        JSONObject icestats = status.optJSONObject("icestats");
        if (icestats == null) return 0;
        // Both a single source object and an array of sources are handled. Any other shape falls
        // through to 0.
        Object src = icestats.opt("source");
        if (src instanceof JSONArray) {
            JSONArray sources = (JSONArray) src;
            for (int i = 0; i < sources.length(); i++) {
                JSONObject s = sources.optJSONObject(i);
                if (s != null && matches(s)) return s.optInt("listeners", 0);
            }
        } else if (src instanceof JSONObject) {
            JSONObject s = (JSONObject) src;
            if (matches(s)) return s.optInt("listeners", 0);
        }
        // A zero from here is counted as a sample, unlike a failed poll.
        return 0; // mount not up yet / already gone
    }

    /** GET a URL and return its body. Throws on any HTTP/IO problem. */
    private static String fetch(String url) throws Exception {
        // getInputStream() throws on HTTP error statuses, so the caller sees an error response as
        // an exception, not as a body.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        StringBuilder body = new StringBuilder();
        // Line breaks are dropped while joining, which the JSON parse tolerates.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) body.append(line);
        } finally {
            conn.disconnect();
        }
        return body.toString();
    }

    /**
     * Matched on the listenurl suffix, so mount must carry its leading "/".
     */
    private boolean matches(JSONObject source) {
        // listenurl ends with the mount path, e.g. "http://host:8000/<userId>"
        return source.optString("listenurl").endsWith(mount);
    }
}
