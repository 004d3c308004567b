/*
 * Represents a chat message in two JSON shapes. toJson and fromJson round-trip a compact form,
 * while fromApiJson reads API objects whose ts may be fractional and whose read and delivered
 * flags set status.
 */
package com.renveno.meghavani.model;

import org.json.JSONObject;

public class ChatMessage {
    /** Delivery state of a message. */
    public static final int STATUS_SENT      = 0;
    /**
     * The values rise with each later delivery stage: sent, then delivered, then read.
     */
    public static final int STATUS_DELIVERED = 1;
    public static final int STATUS_READ      = 2;

    public final String id;
    public final String fromUid;
    public final String fromName;
    public final String fromUsername;
    public final String toUid;
    public final String body;
    public final long   ts;
    /**
     * status starts as sent, and toJson does not write it, so a message that goes through toJson
     * and fromJson always comes back as STATUS_SENT.
     */
    public       int    status = STATUS_SENT;

    public ChatMessage(String id, String fromUid, String fromName, String fromUsername,
                       String toUid, String body, long ts) {
        this.id            = id;
        this.fromUid       = fromUid;
        this.fromName      = fromName;
        this.fromUsername  = fromUsername;
        this.toUid         = toUid;
        this.body          = body;
        this.ts            = ts;
    }

    public String toJson() {
        try {
            JSONObject j = new JSONObject();
            j.put("id",            id);
            j.put("from",          fromUid);
            j.put("from_name",     fromName);
            j.put("from_username", fromUsername);
            j.put("to",            toUid);
            j.put("body",          body);
            j.put("ts",            ts);
            return j.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Absent string keys become "", and a missing ts takes the parse-time clock. Malformed JSON
     * throws.
     */
    public static ChatMessage fromJson(String s) throws Exception {
        JSONObject j = new JSONObject(s);
        return new ChatMessage(
                j.optString("id"), j.optString("from"), j.optString("from_name"),
                j.optString("from_username"), j.optString("to"), j.optString("body"),
                j.optLong("ts", System.currentTimeMillis()));
    }

    /** Parses an API message object; the timestamp may be fractional. */
    public static ChatMessage fromApiJson(JSONObject j) {
        // The cast truncates a fractional ts, so 1712.75 becomes 1712.
        ChatMessage m = new ChatMessage(
                j.optString("id"), j.optString("from"), j.optString("from_name"),
                j.optString("from_username"), j.optString("to"), j.optString("body"),
                (long) j.optDouble("ts", System.currentTimeMillis()));
        // A read flag takes precedence over the delivered flag.
        if (j.optBoolean("read", false))      m.status = STATUS_READ;
        else if (j.optBoolean("delivered", false)) m.status = STATUS_DELIVERED;
        return m;
    }
}
