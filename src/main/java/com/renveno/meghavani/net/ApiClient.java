/*
 * Wraps each server endpoint in a method that builds a fresh JSON body and passes it to the
 * private call(), which POSTs it on a shared three-thread pool. call() then posts either ok or err
 * back to the main looper through the Cb callback. Several methods share one endpoint and differ
 * only by an "action" field. List-returning methods wrap the callback to turn one array field of
 * the response into model objects. The token from Session.token is read again for each request, so
 * the signed-in state always comes from Session and never from this object.
 */
package com.renveno.meghavani.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renveno.meghavani.Config;
import com.renveno.meghavani.model.CallLog;
import com.renveno.meghavani.model.Chat;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.model.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Calls the Meghavani PHP API. Passes the bearer token when signed in. */
public class ApiClient {
    /**
     * Shared by every ApiClient instance, so at most three requests run at once and the rest
     * queue; replies can arrive in a different order from the calls.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /**
     * Every callback is posted through this main-looper handler, so ok and err always run on the
     * UI thread even though the request ran on a pool thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds the application context rather than the caller's, so a long-lived client does not keep
     * an Activity reachable.
     */
    private final Context ctx;

    /**
     * call() posts exactly one of these per request, on the main thread; err gets the server's
     * "error" text, a status fallback or an exception message.
     */
    public interface Cb<T> { void ok(T data); void err(String message); }

    public ApiClient(Context c) { ctx = c.getApplicationContext(); }

    public void register(String name, String username, String email, String password, String code, Cb<JSONObject> cb) {
        // A null argument drops its key from the body, because org.json's put removes a name whose
        // value is null.
        JSONObject b = obj(); put(b, "name", name); put(b, "username", username); put(b, "email", email); put(b, "password", password); put(b, "code", code);
        call("register.php", b, cb);
    }

    public void login(String login, String password, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "login", login); put(b, "password", password);
        call("login.php", b, cb);
    }

    public void googleLogin(String idToken, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "id_token", idToken);
        call("google_login.php", b, cb);
    }

    /**
     * Sends no "purpose" key at all, same as passing null to the three-argument form.
     */
    public void requestOtp(String email, Cb<JSONObject> cb) { requestOtp(email, null, cb); }

    public void requestOtp(String email, String purpose, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "email", email);
        if (purpose != null) put(b, "purpose", purpose);
        call("request_otp.php", b, cb);
    }

    public void verifyOtp(String email, String code, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "email", email); put(b, "code", code);
        call("verify_otp.php", b, cb);
    }

    public void resetPassword(String email, String code, String newPassword, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "email", email); put(b, "code", code); put(b, "new_password", newPassword);
        call("reset_password.php", b, cb);
    }

    /**
     * Sends an empty body; call() adds the token field when signed in.
     */
    public void me(Cb<JSONObject> cb) { call("me.php", obj(), cb); }

    /**
     * Null bio, phone or photo leave those keys out, and remove_photo is sent only when true;
     * nothing stops a photo and remove_photo going in the same request.
     */
    public void updateProfile(String bio, String phone, String photoBase64, boolean removePhoto, Cb<JSONObject> cb) {
        JSONObject b = obj();
        if (bio != null) put(b, "bio", bio);
        if (phone != null) put(b, "phone", phone);
        if (photoBase64 != null) put(b, "photo_base64", photoBase64);
        if (removePhoto) put(b, "remove_photo", true);
        call("update_profile.php", b, cb);
    }

    /**
     * Goes through callUsers, so the reply's "users" array becomes a List of User.
     */
    public void search(String q, Cb<List<User>> cb) {
        JSONObject b = obj(); put(b, "q", q);
        callUsers("search.php", b, cb);
    }

    public void following(Cb<List<User>> cb) { callUsers("following.php", obj(), cb); }
    public void followers(Cb<List<User>> cb) { callUsers("followers.php", obj(), cb); }

    public void setFollowing(String userId, boolean follow, Cb<JSONObject> cb) {
        // The boolean becomes the action string, "follow" for true and "unfollow" for false.
        JSONObject b = obj(); put(b, "user_id", userId); put(b, "action", follow ? "follow" : "unfollow");
        call("follow.php", b, cb);
    }

    /**
     * A null title is sent as "" so the key is always present; numbers go through the Object
     * overload of put.
     */
    public void logCall(long startedAt, int durationSecs, String title, double avgListeners, int maxListeners, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "started_at", startedAt); put(b, "duration_secs", durationSecs);
        put(b, "title", title == null ? "" : title); put(b, "avg_listeners", avgListeners); put(b, "max_listeners", maxListeners);
        call("log_call.php", b, cb);
    }

    /**
     * makePrivate is a boxed Boolean so null can mean "send no private key"; delete_recording is
     * only added when true.
     */
    public void updateCall(String callId, Boolean makePrivate, boolean deleteRecording, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "call_id", callId);
        if (makePrivate != null) put(b, "private", makePrivate);
        if (deleteRecording) put(b, "delete_recording", true);
        call("update_call.php", b, cb);
    }

    /**
     * A null userId omits user_id; a reply with no "calls" array still reaches ok, as an empty
     * list rather than an error.
     */
    public void calls(String userId, Cb<List<CallLog>> cb) {
        JSONObject b = obj(); if (userId != null) put(b, "user_id", userId);
        call("calls.php", b, new Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                List<CallLog> list = new ArrayList<>();
                JSONArray a = data.optJSONArray("calls");
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) list.add(CallLog.fromJson(o)); }
                cb.ok(list);
            }
            @Override public void err(String m) { cb.err(m); }
        });
    }

    public void broadcastToken(Cb<JSONObject> cb) { call("broadcast_token.php", obj(), cb); }

    /**
     * All schedule operations share schedules.php; the "action" field picks which one runs.
     */
    public void schedulesList(Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "list"); call("schedules.php", b, cb); }
    public void scheduleCreate(String name, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "create"); put(b, "name", name); call("schedules.php", b, cb); }
    public void scheduleRename(String id, String name, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "rename"); put(b, "id", id); put(b, "name", name); call("schedules.php", b, cb); }
    public void scheduleSetPublic(String id, boolean isPublic, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "set_public"); put(b, "id", id); put(b, "public", isPublic); call("schedules.php", b, cb); }
    public void scheduleDelete(String id, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "delete"); put(b, "id", id); call("schedules.php", b, cb); }

    public void scheduleItems(String scheduleId, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "list"); put(b, "schedule_id", scheduleId); call("schedule_items.php", b, cb); }
    /**
     * A null itemId means create: scheduleItemSave(null, "s1", …) sends action create with
     * schedule_id s1, while scheduleItemSave("i9", "s1", …) sends action update with id i9 and no
     * schedule_id.
     */
    public void scheduleItemSave(String itemId, String scheduleId, int slnum, int activity, String weekdays, String ontime, String offtime, List<String> clips, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", itemId == null ? "create" : "update");
        if (itemId == null) put(b, "schedule_id", scheduleId); else put(b, "id", itemId);
        put(b, "slnum", slnum); put(b, "activity", activity); put(b, "weekdays", weekdays); put(b, "ontime", ontime); put(b, "offtime", offtime);
        // Clips are sent as a JSON array in list order.
        put(b, "clips", new JSONArray(clips));
        call("schedule_items.php", b, cb);
    }
    public void scheduleItemDelete(String id, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "delete"); put(b, "id", id); call("schedule_items.php", b, cb); }

    public void scheduleSubscribe(String scheduleId, boolean subscribe, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", subscribe ? "subscribe" : "unsubscribe"); put(b, "schedule_id", scheduleId); call("subscribe.php", b, cb);
    }

    public void clips(String q, String category, Cb<JSONObject> cb) {
        // Both filters are optional and are only added when non-null.
        JSONObject b = obj(); if (q != null) put(b, "q", q); if (category != null) put(b, "category", category); call("clips.php", b, cb);
    }

    public void send(String to, String body, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "to", to); put(b, "body", body); call("send.php", b, cb); }
    public void sendAll(String body, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "body", body); call("send_all.php", b, cb); }

    /**
     * sinceId is optional; the "messages" array is mapped through ChatMessage.fromApiJson,
     * skipping non-object entries.
     */
    public void history(String peerId, String sinceId, Cb<List<ChatMessage>> cb) {
        JSONObject b = obj(); put(b, "peer_id", peerId); if (sinceId != null) put(b, "since_id", sinceId);
        call("history.php", b, new Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                List<ChatMessage> out = new ArrayList<>();
                JSONArray a = data.optJSONArray("messages");
                if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(ChatMessage.fromApiJson(o)); }
                cb.ok(out);
            }
            @Override public void err(String m) { cb.err(m); }
        });
    }

    /**
     * The ids go out as one JSON array under "ids".
     */
    public void ack(List<String> ids, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "ids", new JSONArray(ids)); call("ack.php", b, cb); }

    public void chats(Cb<List<Chat>> cb) {
        // Maps the reply's "chats" array to Chat objects; a missing array yields an empty list.
        call("chats.php", obj(), new Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                List<Chat> out = new ArrayList<>();
                JSONArray a = data.optJSONArray("chats");
                if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(Chat.fromJson(o)); }
                cb.ok(out);
            }
            @Override public void err(String m) { cb.err(m); }
        });
    }

    // ========== courses ==========

    public void coursesList(Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "list"); call("courses.php", b, cb); }
    /**
     * Like schedules, every course operation posts to courses.php with its own action value.
     */
    public void courseGet(String courseId, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "get"); put(b, "id", courseId); call("courses.php", b, cb); }
    public void courseCreate(String title, String description, boolean paid, Cb<JSONObject> cb) {
        // Create sends the flag as "is_paid", while courseSetPaid sends it as "paid".
        JSONObject b = obj(); put(b, "action", "create"); put(b, "title", title); put(b, "description", description); put(b, "is_paid", paid);
        call("courses.php", b, cb);
    }
    public void courseUpdate(String courseId, String title, String description, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "update"); put(b, "id", courseId); put(b, "title", title); put(b, "description", description);
        call("courses.php", b, cb);
    }
    public void courseSetPaid(String courseId, boolean paid, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "set_paid"); put(b, "id", courseId); put(b, "paid", paid);
        call("courses.php", b, cb);
    }
    public void coursePublish(String courseId, boolean published, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "publish"); put(b, "id", courseId); put(b, "published", published);
        call("courses.php", b, cb);
    }
    public void courseDelete(String courseId, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "delete"); put(b, "id", courseId); call("courses.php", b, cb); }

    public void lessonRename(String lessonId, String title, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "update"); put(b, "id", lessonId); put(b, "title", title);
        call("course_lessons.php", b, cb);
    }
    public void lessonDelete(String lessonId, Cb<JSONObject> cb) { JSONObject b = obj(); put(b, "action", "delete"); put(b, "id", lessonId); call("course_lessons.php", b, cb); }
    /**
     * lesson_ids keeps the order of orderedIds, which is the order being requested.
     */
    public void lessonsReorder(String courseId, List<String> orderedIds, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "reorder"); put(b, "course_id", courseId); put(b, "lesson_ids", new JSONArray(orderedIds));
        call("course_lessons.php", b, cb);
    }

    public void courseStudents(String courseId, Cb<List<User>> cb) {
        JSONObject b = obj(); put(b, "action", "list"); put(b, "course_id", courseId);
        // Reads the "students" array of course_access.php and builds User objects from it.
        call("course_access.php", b, new Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                List<User> out = new ArrayList<>();
                JSONArray a = data.optJSONArray("students");
                if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(User.fromJson(o)); }
                cb.ok(out);
            }
            @Override public void err(String m) { cb.err(m); }
        });
    }

    public void courseGrant(String courseId, String userId, String username, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "grant"); put(b, "course_id", courseId);
        // userId wins when both are given; username is sent only when userId is null.
        if (userId != null) put(b, "user_id", userId); else put(b, "username", username);
        call("course_access.php", b, cb);
    }
    public void courseRevoke(String courseId, String userId, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "revoke"); put(b, "course_id", courseId); put(b, "user_id", userId);
        call("course_access.php", b, cb);
    }
    public void courseInvite(String courseId, String name, String email, String mobile, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "invite"); put(b, "course_id", courseId); put(b, "name", name); put(b, "email", email); put(b, "mobile", mobile);
        call("course_access.php", b, cb);
    }

    public void courseAccessCheck(String courseId, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "check"); put(b, "course_id", courseId);
        call("course_access.php", b, cb);
    }

    // ========== share links ==========

    public void courseShareLink(String courseId, String intendedUserId, Cb<JSONObject> cb) {
        // A null intendedUserId drops the user_id key from the body.
        JSONObject b = obj(); put(b, "action", "get_or_create"); put(b, "course_id", courseId); put(b, "user_id", intendedUserId);
        call("course_share.php", b, cb);
    }
    public void courseShareReset(String courseId, String intendedUserId, Cb<JSONObject> cb) {
        JSONObject b = obj(); put(b, "action", "reset_device"); put(b, "course_id", courseId); put(b, "user_id", intendedUserId);
        call("course_share.php", b, cb);
    }

    // ========== plumbing ==========

    private void callUsers(String endpoint, JSONObject body, Cb<List<User>> cb) {
        // Shared by search, following and followers: reads "users", skips non-object entries and
        // forwards errors unchanged.
        call(endpoint, body, new Cb<JSONObject>() {
            @Override public void ok(JSONObject data) {
                List<User> out = new ArrayList<>();
                JSONArray a = data.optJSONArray("users");
                if (a != null) for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(User.fromJson(o)); }
                cb.ok(out);
            }
            @Override public void err(String m) { cb.err(m); }
        });
    }

    /** Runs `endpoint` off the main thread and delivers the parsed JSON back on the main thread. */
    private void call(String endpoint, JSONObject body, Cb<JSONObject> cb) {
        // The whole exchange runs on a pool thread, so call() returns at once and the caller only
        // hears back through cb.
        POOL.execute(() -> {
            HttpURLConnection c = null;
            try {
                // No separator is inserted, so API_BASE must end where an endpoint name can follow
                // directly.
                c = (HttpURLConnection) new URL(Config.API_BASE + endpoint).openConnection();
                // A connect after 10 s or a read after 15 s throws, which lands in the catch below
                // and reaches cb.err with the exception's message.
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                String token = Session.token(ctx);
                // The token goes out twice, in the Authorization header and as a "token" body
                // field. Adding the field changes the caller's body object, which is harmless here
                // because each method builds its own.
                if (token != null) { c.setRequestProperty("Authorization", "Bearer " + token); put(body, "token", token); }
                // Body bytes are UTF-8 to match the charset used when reading the reply.
                try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }

                int code = c.getResponseCode();
                // For status 400 and up, getInputStream throws, so the error stream is read
                // instead; it can be null, which the next check allows for.
                InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
                StringBuilder sb = new StringBuilder();
                if (is != null) try (BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    // readLine drops line breaks, which is harmless for JSON because raw newlines
                    // cannot appear inside JSON strings.
                    String line; while ((line = r.readLine()) != null) sb.append(line);
                }
                // An empty or non-JSON reply, such as an HTML error page, makes this throw, so
                // cb.err gets the parse message instead of the status code.
                JSONObject data = new JSONObject(sb.toString());
                // Success needs both a status below 400 and "ok": true. A 200 reply
                // {"ok":false,"error":"Taken"} gives err("Taken"), and a 500 reply {"ok":true}
                // gives err("Server error (500)").
                if (code >= 400 || !data.optBoolean("ok", false)) {
                    String msg = data.optString("error", "Server error (" + code + ")");
                    MAIN.post(() -> cb.err(msg));
                } else {
                    MAIN.post(() -> cb.ok(data));
                }
            } catch (Exception e) {
                // An exception with no message becomes "Network error", so err never receives null
                // from this path.
                String msg = e.getMessage() == null ? "Network error" : e.getMessage();
                MAIN.post(() -> cb.err(msg));
            } finally {
                // Runs on success, server error and exception alike, releasing the connection each
                // time.
                if (c != null) c.disconnect();
            }
        });
    }

    private static JSONObject obj() { return new JSONObject(); }
    /**
     * Swallows JSONException, so a value org.json rejects, such as a NaN avgListeners, silently
     * leaves its key out instead of failing the request.
     */
    private static void put(JSONObject o, String k, String v) { try { o.put(k, v); } catch (Exception ignored) {} }
    /**
     * Takes the autoboxed booleans and numbers and the JSONArray values; it swallows errors in the
     * same way.
     */
    private static void put(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (Exception ignored) {} }
}
