/*
 * Holds a user profile built from JSON, with immutable identity fields and a mutable following
 * flag.
 */
package com.renveno.meghavani.model;

import org.json.JSONObject;

public class User {
    public final String id;
    public final String username;
    public final String name;
    public final String bio;
    public final String email;
    public final String phone;
    public final String photoUrl;
    public       boolean isFollowing;

    public User(String id, String username, String name, String bio, String email,
                String phone, String photoUrl, boolean isFollowing) {
        this.id          = id;
        this.username    = username;
        this.name        = name;
        // bio and phone are normalized to "", but email and photoUrl keep a null passed here.
        this.bio         = bio   == null ? "" : bio;
        this.email       = email;
        this.phone       = phone == null ? "" : phone;
        this.photoUrl    = photoUrl;
        this.isFollowing = isFollowing;
    }

    public static User fromJson(JSONObject j) {
        // An empty or absent photo_url becomes null, so callers test for null to detect a missing
        // photo. The other optString calls yield "" when a key is absent.
        String p = j.optString("photo_url", "");
        return new User(
                j.optString("id"),
                j.optString("username"),
                j.optString("name"),
                j.optString("bio", ""),
                j.optString("email"),
                j.optString("phone", ""),
                p.isEmpty() ? null : p,
                j.optBoolean("is_following", false));
    }
}
