package com.renveno.meghavani.chant;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Chant settings kept in shared preferences: the master on/off switch, the line describing the
 * next alarm, and the meta (name, owner) of every schedule synced to this device.
 */
public final class ChantPrefs {

    private static final String PREFS = "chant";
    private static final String META = "meta_";

    /** Chants are on until the user turns the switch off. */
    public static boolean chantEnabled(Context ctx) { return prefs(ctx).getBoolean("enabled", true); }

    public static void setChantEnabled(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("enabled", on).apply();
    }

    /** Day and start time of the pending alarm, e.g. "Mon 05:30"; "" when none is set. */
    public static String nextAlarmInfo(Context ctx) { return prefs(ctx).getString("next_alarm", ""); }

    static void setNextAlarmInfo(Context ctx, String info) {
        prefs(ctx).edit().putString("next_alarm", info).apply();
    }

    /** Stores the schedules list's entry of a synced schedule (its name, owner, ...). */
    static void setScheduleMeta(Context ctx, String scheduleId, JSONObject meta) {
        prefs(ctx).edit().putString(META + scheduleId, meta.toString()).apply();
    }

    /** The stored meta of a synced schedule; an empty object when none is kept. */
    static JSONObject scheduleMeta(Context ctx, String scheduleId) {
        try {
            return new JSONObject(prefs(ctx).getString(META + scheduleId, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void removeScheduleMeta(Context ctx, String scheduleId) {
        prefs(ctx).edit().remove(META + scheduleId).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private ChantPrefs() {}
}
