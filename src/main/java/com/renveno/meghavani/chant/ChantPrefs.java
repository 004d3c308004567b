package com.renveno.meghavani.chant;

import android.content.Context;

/** SKELETON: filled by the chants work. */
public final class ChantPrefs {
    public static boolean chantEnabled(Context ctx) { return false; }
    public static void setChantEnabled(Context ctx, boolean on) { }
    public static String nextAlarmInfo(Context ctx) { return ""; }
    public static void removeScheduleMeta(Context ctx, String scheduleId) { }
    private ChantPrefs() {}
}
