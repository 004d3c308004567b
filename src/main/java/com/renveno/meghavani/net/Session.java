/*
 * Keeps login state in a private SharedPreferences file: save writes the token, identity fields
 * and a new random device session id, and clear wipes every key. Getters read back with null
 * defaults for token and uid and empty-string defaults for the identity fields. isLoggedIn only
 * checks that a token is present. All writes use apply, so they are committed asynchronously.
 */
package com.renveno.meghavani.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Persists the current session in shared preferences. Holds the Bearer token,
 * session UID, identity, and a locally-generated device session id.
 */
public final class Session {

    private static final String PREFS = "session";

    public static void save(Context ctx, String token, String uid, String username, String name, String email) {
        // Each save replaces the device session id with a new random UUID.
        prefs(ctx).edit()
                .putString("token", token)
                .putString("uid", uid)
                .putString("username", username)
                .putString("name", name)
                .putString("email", email)
                .putString("device_session_id", UUID.randomUUID().toString())
                .apply();
    }

    public static void clear(Context ctx) {
        // Also removes the device session id and last_msg_ts, so the next deviceSessionId call
        // generates a new id and lastNotifiedMessageTs returns 0.
        prefs(ctx).edit().clear().apply();
    }

    public static boolean isLoggedIn(Context ctx) {
        return token(ctx) != null;
    }

    public static String token(Context ctx) { return prefs(ctx).getString("token", null); }
    public static String uid(Context ctx) { return prefs(ctx).getString("uid", null); }
    public static String username(Context ctx) { return prefs(ctx).getString("username", ""); }
    public static String name(Context ctx) { return prefs(ctx).getString("name", ""); }
    public static String email(Context ctx) { return prefs(ctx).getString("email", ""); }

    /**
     * Creates and stores an id lazily when none exists, such as after clear, so every caller gets
     * the same value until the next save or clear.
     */
    public static String deviceSessionId(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String id = p.getString("device_session_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("device_session_id", id).apply();
        }
        return id;
    }

    /** Newest inbox message we've already notified about (so polling can tell what's truly new). */
    public static long lastNotifiedMessageTs(Context ctx) { return prefs(ctx).getLong("last_msg_ts", 0); }
    public static void setLastNotifiedMessageTs(Context ctx, long ts) {
        prefs(ctx).edit().putLong("last_msg_ts", ts).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        // Uses the application context, so any caller's Context reaches the same preferences file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Session() {}
}
