/*
 * Maps chant schedules onto directories under the app's external files directory, with one
 * subdirectory per schedule id whose entries each parse into a WeeklyTimer. root and scheduleDir
 * build the paths, load parses one schedule's directory, and loadAll combines localScheduleIds
 * with load. deleteSchedule removes a schedule's directory tree and then its stored metadata.
 */
package com.renveno.meghavani.chant;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the chant schedule directories from primary storage:
 *   Android/data/com.renveno.meghavani/files/chants/{scheduleId}/{NNN},{activity},{days},{on},{off}
 */
public final class ScheduleStore {

    private ScheduleStore() {}

    public static File root(Context ctx) {
        return new File(ctx.getExternalFilesDir(null), "chants");
    }

    public static File scheduleDir(Context ctx, String scheduleId) {
        return new File(root(ctx), scheduleId);
    }

    /** All schedule-id directories currently on disk. */
    public static List<String> localScheduleIds(Context ctx) {
        List<String> ids = new ArrayList<>();
        // listFiles returns null when the root is missing or unreadable, so the result is then an
        // empty list.
        File[] dirs = root(ctx).listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) ids.add(d.getName());
        // The sort is lexicographic, so "10" sorts before "9".
        ids.sort(String::compareTo);
        return ids;
    }

    /** Parse all timer entries in a single schedule folder. Invalid names are skipped. */
    public static List<WeeklyTimer> load(Context ctx, String scheduleId) {
        List<WeeklyTimer> out = new ArrayList<>();
        File[] files = scheduleDir(ctx, scheduleId).listFiles();
        // A missing schedule directory gives an empty list rather than an error.
        if (files == null) return out;
        for (File f : files) {
            WeeklyTimer t = WeeklyTimer.parse(f);
            if (t != null) out.add(t);
        }
        // slnum is compared as a string, so "010" sorts after "002" but "10" sorts before "2"
        // unless the numbers are zero-padded.
        out.sort(Comparator.comparing(t -> t.slnum));
        return out;
    }

    /** Parse every timer across every local schedule directory. */
    public static List<WeeklyTimer> loadAll(Context ctx) {
        List<WeeklyTimer> out = new ArrayList<>();
        for (String id : localScheduleIds(ctx)) out.addAll(load(ctx, id));
        return out;
    }

    public static void deleteSchedule(Context ctx, String scheduleId) {
        deleteRecursive(scheduleDir(ctx, scheduleId));
        // The directory goes first, then the preference entries for the same id.
        ChantPrefs.removeScheduleMeta(ctx, scheduleId);
    }

    static void deleteRecursive(File f) {
        File[] kids = f.listFiles();
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        if (kids != null) for (File k : kids) deleteRecursive(k);
        f.delete();
    }
}
