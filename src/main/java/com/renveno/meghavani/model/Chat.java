/*
 * Holds a conversation summary: the other user, the last message and an unread count, with the
 * last-message fields mutable so they can be updated in place.
 */
package com.renveno.meghavani.model;

import org.json.JSONObject;

public class Chat {
    public final User user;
    public       String lastBody;
    public       String lastFromUid;
    public       long   lastTs;
    public       int    unread;

    public Chat(User user, String lastBody, String lastFromUid, long lastTs, int unread) {
        this.user = user;
        this.lastBody = lastBody;
        this.lastFromUid = lastFromUid;
        this.lastTs = lastTs;
        this.unread = unread;
    }

    public static Chat fromJson(JSONObject j) {
        // A missing user object parses as a User from empty JSON. last_ts is read as a double and
        // truncated, so 1700.9 becomes 1700.
        return new Chat(
                User.fromJson(j.optJSONObject("user") != null ? j.optJSONObject("user") : new JSONObject()),
                j.optString("last_body"),
                j.optString("last_from"),
                (long) j.optDouble("last_ts", 0),
                j.optInt("unread", 0));
    }
}
