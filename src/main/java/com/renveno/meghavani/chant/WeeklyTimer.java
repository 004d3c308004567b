package com.renveno.meghavani.chant;

import java.io.File;
import java.util.Calendar;

/**
 * A single schedule entry, decoded from its filename pattern.
 *
 * Filename format:  {slnum},{activity},{days},{onHHMM},{offHHMM}
 *   - A file's name ends with an optional extension (".wav", ".mp3", ...) that is
 *     stripped before parsing.
 *   - A directory uses its full name unchanged.
 * Example:  001,1,-1-2---,0530,0700
 */
public class WeeklyTimer {

    public String  slnum;
    public int     activity;
    public final boolean[] days = new boolean[7];   // 0=Sunday … 6=Saturday
    public int     onHour,  onMin;
    public int     offHour, offMin;
    public boolean isFolder;
    public File    path;              // On-disk path (file OR directory)
    public String  weekdayMask;       // Raw 7-char segment

    /** Parse from a directory or file. Returns null if the name does not match the pattern. */
    public static WeeklyTimer parse(File entry) {
        String name = entry.getName();

        // Strip a trailing extension for files. Preserve dots for directories.
        if (entry.isFile()) {
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps names that start with a dot whole. A name with no dot is left
            // unchanged.
            if (dot > 0) name = name.substring(0, dot);
        }

        // Fields past the fifth are ignored.
        String[] parts = name.split(",");
        if (parts.length < 5) return null;

        String maskStr = parts[2].trim();
        // Exactly seven characters are required, one per day starting at Sunday.
        if (maskStr.length() != 7) return null;

        int[] on  = parseTime(parts[3]);
        int[] off = parseTime(parts[4]);
        if (on == null || off == null) return null;

        WeeklyTimer t = new WeeklyTimer();
        t.slnum = parts[0].trim();
        try { t.activity = Integer.parseInt(parts[1].trim()); }
        catch (NumberFormatException e) { return null; }

        t.weekdayMask = maskStr;
        // Any character other than '-' selects the day, so "-1-2---" selects Monday and Wednesday.
        for (int i = 0; i < 7; i++) t.days[i] = maskStr.charAt(i) != '-';

        t.onHour  = on[0];  t.onMin  = on[1];
        t.offHour = off[0]; t.offMin = off[1];

        t.path     = entry;
        t.isFolder = entry.isDirectory();
        return t;
    }

    /** Parse "HHMM" → [hour, min]. Returns null on invalid input. */
    private static int[] parseTime(String s) {
        // Non-digits are dropped first, so "05:30" parses the same as "0530".
        String digits = s.replaceAll("[^0-9]", "");
        if (digits.length() != 4) return null;
        int h = Integer.parseInt(digits.substring(0, 2));
        int m = Integer.parseInt(digits.substring(2, 4));
        // Only digits remain, so no part can be negative; only the upper bounds need checking.
        if (h > 23 || m > 59) return null;
        return new int[]{ h, m };
    }

    /**
     * Zero or a negative activity disables the timer.
     */
    public boolean enabled() { return activity > 0; }

    /**
     * The earliest start-time instant strictly after `afterMs` for which this
     * timer is set to run. Stop time is ignored.
     */
    public long nextTriggerAfter(long afterMs) {
        // -1 means no trigger: the timer is disabled or no day is selected.
        if (!enabled()) return -1;
        Calendar ref = Calendar.getInstance();
        ref.setTimeInMillis(afterMs);
        ref.set(Calendar.SECOND, 0);
        ref.set(Calendar.MILLISECOND, 0);
        // ref is the start time on afterMs's own date, which may already be past. Then d=0 fails
        // the check, and d=7 still reaches the same weekday next week.
        ref.set(Calendar.HOUR_OF_DAY, onHour);
        ref.set(Calendar.MINUTE, onMin);

        for (int d = 0; d <= 7; d++) {
            // Calendar days keep the start time across a daylight-saving change.
            Calendar c = (Calendar) ref.clone();
            c.add(Calendar.DAY_OF_MONTH, d);
            long candidate = c.getTimeInMillis();
            // DAY_OF_WEEK runs 1=Sunday to 7=Saturday; subtracting 1 matches the days index.
            int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
            if (candidate > afterMs && days[dow]) return candidate;
        }
        return -1;
    }

    /**
     * Is the given moment inside the chant's window — i.e. the day of week
     * is selected and the time of day lies between the start and stop times
     * (inclusive).
     */
    public boolean isInWindow(long atMs) {
        if (!enabled()) return false;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(atMs);
        int todayIdx = c.get(Calendar.DAY_OF_WEEK) - 1;
        // Only the current date's day is checked, including the after-midnight part of a crossing
        // window. For 2200 to 0200, Tuesday 01:00 counts only if Tuesday is selected.
        if (!days[todayIdx]) return false;
        int curMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int startMin = onHour * 60 + onMin;
        int stopMin  = offHour * 60 + offMin;
        // Cross-midnight support: if stopMin < startMin, the window spans
        // midnight (e.g. 2200 → 0200 means chant from 10pm to 2am).
        if (stopMin < startMin) {
            // Inside iff cur ≥ start  OR  cur ≤ stop
            return curMin >= startMin || curMin <= stopMin;
        }
        // Seconds are ignored. When start equals stop, the window is that single minute.
        return curMin >= startMin && curMin <= stopMin;
    }

    /** Returns the start minute (hour*60+min) of this timer if it is supposed
     *  to be running today and its start time has already elapsed, else -1. */
    public int startedTodayAt(long atMs) {
        if (!enabled()) return -1;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(atMs);
        int todayIdx = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (!days[todayIdx]) return -1;
        int curMin = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int startMin = onHour * 60 + onMin;
        // A start minute equal to the current minute counts as already started.
        return startMin <= curMin ? startMin : -1;
    }

    public String timeString() { return String.format("%02d:%02d", onHour, onMin); }
}
