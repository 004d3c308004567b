/*
 * Holds one past call as read from a server JSON object; fromJson fills absent keys with defaults
 * and turns empty id and recording_url strings into null.
 */
package com.renveno.meghavani.model;

import org.json.JSONObject;

public class CallLog {
    public final String  id;
    public final long    startedAt;
    public final int     durationSecs;
    public final String  title;
    public final double  avgListeners;
    public final int     maxListeners;
    /** True if the server sent listener stats (avg_listeners) for this call. */
    public final boolean hasStats;
    /** Recording URL, or null if no recording. */
    public final String  recordingUrl;
    /** True if the server marked this call as private. */
    public final boolean isPrivate;

    public CallLog(String id, long startedAt, int durationSecs, String title,
                   double avgListeners, int maxListeners,
                   boolean hasStats, String recordingUrl, boolean isPrivate) {
        this.id            = id;
        this.startedAt     = startedAt;
        this.durationSecs  = durationSecs;
        // A null title is stored as "", so title is never null.
        this.title         = title == null ? "" : title;
        this.avgListeners  = avgListeners;
        this.maxListeners  = maxListeners;
        this.hasStats      = hasStats;
        this.recordingUrl  = recordingUrl;
        this.isPrivate     = isPrivate;
    }

    public static CallLog fromJson(JSONObject obj) {
        String recUrl = obj.optString("recording_url", "");
        String id     = obj.optString("id", "");
        // hasStats checks only that avg_listeners is present, so {"avg_listeners":0} gives
        // hasStats true with avgListeners 0, while an absent key gives false with the same 0. A
        // missing started_at or duration_secs reads as 0.
        return new CallLog(
                id.isEmpty() ? null : id,
                obj.optLong("started_at"),
                obj.optInt("duration_secs"),
                obj.optString("title", ""),
                obj.optDouble("avg_listeners", 0),
                obj.optInt("max_listeners"),
                obj.has("avg_listeners"),
                recUrl.isEmpty() ? null : recUrl,
                obj.optBoolean("private", false));
    }
}
