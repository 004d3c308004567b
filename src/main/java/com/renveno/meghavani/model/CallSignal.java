/*
 * Carries a caller broadcast that toJson writes and fromJson reads back. On reading, uid and mount
 * are required, because getString throws JSONException when they are absent; the other keys fall
 * back to defaults.
 */
package com.renveno.meghavani.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire format for a caller broadcast.
 */
public class CallSignal {
    public final String callerUid;
    public final String callerUsername;
    public final String callerName;
    /** Call title. Empty string when absent. */
    public final String title;
    /** Listener mount the caller is reaching. */
    public final String mount;
    public final long   startedAt;

    public CallSignal(String callerUid, String callerUsername, String callerName,
                       String title, String mount, long startedAt) {
        this.callerUid      = callerUid;
        this.callerUsername = callerUsername;
        this.callerName     = callerName;
        this.title          = title == null ? "" : title;
        this.mount          = mount;
        this.startedAt      = startedAt;
    }

    public String displayName() {
        // callerUsername must not be null, or isEmpty fails; fromJson supplies "" when the key is
        // absent. For example, name "Guest" with username "g1" gives "Guest (@g1)", and with an
        // empty username gives "Guest".
        return callerUsername.isEmpty() ? callerName : callerName + " (@" + callerUsername + ")";
    }

    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("uid",      callerUid);
            o.put("username", callerUsername);
            o.put("name",     callerName);
            // An empty title is left out, and fromJson restores it as "".
            if (!title.isEmpty()) o.put("title", title);
            o.put("mount",    mount);
            o.put("ts",       startedAt);
            return o.toString();
        } catch (JSONException e) { throw new RuntimeException(e); }
    }

    /**
     * A missing name becomes "Unknown" and a missing ts becomes 0.
     */
    public static CallSignal fromJson(String s) throws JSONException {
        JSONObject o = new JSONObject(s);
        return new CallSignal(
                o.getString("uid"),
                o.optString("username", ""),
                o.optString("name",     "Unknown"),
                o.optString("title",    ""),
                o.getString("mount"),
                o.optLong("ts", 0));
    }
}
