/*
 * Holds one immutable comment that toJson writes and fromJson reads back; text is required on
 * reading, and the name fields are normalized to "".
 */
package com.renveno.meghavani.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single comment with its author and timestamp.
 */
public class Comment {
    public final String uid;
    public final String username;
    public final String name;
    public final String text;
    public final long   ts;

    public Comment(String uid, String username, String name, String text, long ts) {
        // username and name are never null after this, which lets displayName call isEmpty safely.
        this.uid = uid; this.username = username == null ? "" : username;
        this.name = name == null ? "" : name;
        this.text = text; this.ts = ts;
    }

    public String displayName() {
        return username.isEmpty() ? name : name + " (@" + username + ")";
    }

    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("uid",      uid);
            o.put("username", username);
            o.put("name",     name);
            o.put("text",     text);
            o.put("ts",       ts);
            return o.toString();
        } catch (JSONException e) { throw new RuntimeException(e); }
    }

    public static Comment fromJson(String s) throws JSONException {
        JSONObject o = new JSONObject(s);
        // getString makes text required, so a comment without it throws JSONException. A missing
        // name becomes "Unknown".
        return new Comment(o.optString("uid"), o.optString("username", ""),
                o.optString("name", "Unknown"), o.getString("text"), o.optLong("ts", 0));
    }
}
