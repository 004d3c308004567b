package com.renveno.meghavani.chant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renveno.meghavani.net.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brings the device's copy of the schedules in line with the server: my schedules and the
 * subscribed ones of followed users, each timer as a folder
 * ScheduleStore.scheduleDir(id)/{slnum},{activity},{days},{onHHMM},{offHHMM}/ holding its clips
 * in their order (01-..., 02-...). Schedules and timers no longer listed are removed, then the
 * alarm is rescheduled. Callbacks arrive on the main thread.
 */
public final class ChantSyncManager {

    public interface Cb { void progress(String label); void done(boolean ok, String summary); }

    /** Downloads run here, one schedule at a time. */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void syncAll(Context ctx, Cb cb) {
        Context app = ctx.getApplicationContext();
        new ApiClient(app).schedulesList(new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                List<JSONObject> wanted = new ArrayList<>();
                JSONArray mine = d.optJSONArray("mine");
                for (int i = 0; mine != null && i < mine.length(); i++) {
                    JSONObject s = mine.optJSONObject(i);
                    if (s != null) wanted.add(s);
                }
                JSONArray following = d.optJSONArray("following");
                for (int i = 0; following != null && i < following.length(); i++) {
                    JSONObject s = following.optJSONObject(i);
                    if (s != null && s.optBoolean("subscribed")) wanted.add(s);
                }
                step(app, wanted, 0, new int[2], cb);
            }
            @Override public void err(String m) { cb.done(false, m); }
        });
    }

    /** Syncs schedule i, then the next; after the last one removes what left the list. */
    private static void step(Context ctx, List<JSONObject> wanted, int i, int[] counts, Cb cb) {
        if (i == wanted.size()) {
            Set<String> keep = new HashSet<>();
            for (JSONObject s : wanted) keep.add(s.optString("id"));
            for (String id : ScheduleStore.localScheduleIds(ctx)) {
                if (!keep.contains(id)) ScheduleStore.deleteSchedule(ctx, id);
            }
            AlarmScheduler.reschedule(ctx);
            cb.done(true, String.format(Locale.getDefault(), "Synced %d schedules, %d timers, %d clips",
                    wanted.size(), counts[0], counts[1]));
            return;
        }
        JSONObject s = wanted.get(i);
        String id = s.optString("id");
        cb.progress(s.optString("name") + " (" + (i + 1) + "/" + wanted.size() + ")");
        new ApiClient(ctx).scheduleItems(id, new ApiClient.Cb<JSONObject>() {
            @Override public void ok(JSONObject d) {
                JSONArray items = d.optJSONArray("items");
                IO.execute(() -> {
                    try {
                        writeSchedule(ctx, id, items == null ? new JSONArray() : items, counts);
                        // The list's entry (name, owner, ...) is the schedule's meta.
                        ChantPrefs.setScheduleMeta(ctx, id, s);
                        MAIN.post(() -> step(ctx, wanted, i + 1, counts, cb));
                    } catch (Exception e) {
                        String m = e.getMessage() == null ? "Download failed" : e.getMessage();
                        MAIN.post(() -> cb.done(false, m));
                    }
                });
            }
            @Override public void err(String m) { cb.done(false, m); }
        });
    }

    /** Makes the schedule's folder hold exactly its timers' folders with their clips. */
    private static void writeSchedule(Context ctx, String id, JSONArray items, int[] counts) throws Exception {
        File dir = ScheduleStore.scheduleDir(ctx, id);
        // Made even when the schedule has no timers, so that its meta goes with it when it leaves the list.
        dir.mkdirs();
        Set<String> timers = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String name = String.format(Locale.US, "%03d,%d,%s,%s,%s", it.optInt("slnum"),
                    it.optInt("activity"), it.optString("weekdays"), it.optString("ontime"), it.optString("offtime"));
            timers.add(name);
            File folder = new File(dir, name);
            folder.mkdirs();
            Set<String> files = new HashSet<>();
            JSONArray clips = it.optJSONArray("clips");
            for (int c = 0; clips != null && c < clips.length(); c++) {
                JSONObject clip = clips.optJSONObject(c);
                if (clip == null) continue;
                String url = clip.optString("url");
                String ext = url.substring(url.lastIndexOf('.'));
                // The position first, so name order is the chosen order; a known clip is not fetched again.
                String file = String.format(Locale.US, "%02d-%s%s", c + 1, clip.optString("id"), ext);
                files.add(file);
                File target = new File(folder, file);
                if (!target.exists()) download(url, target);
                counts[1]++;
            }
            File[] old = folder.listFiles();
            if (old != null) for (File f : old) if (!files.contains(f.getName())) f.delete();
            counts[0]++;
        }
        File[] old = dir.listFiles();
        if (old != null) for (File f : old) if (!timers.contains(f.getName())) ScheduleStore.deleteRecursive(f);
    }

    /** Fetches url into target through a .part file, so a broken download leaves no clip behind. */
    private static void download(String url, File target) throws Exception {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() != 200) throw new Exception("Download failed (" + c.getResponseCode() + ")");
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } finally {
            c.disconnect();
        }
        if (!part.renameTo(target)) throw new Exception("Could not save " + target.getName());
    }

    private ChantSyncManager() {}
}
