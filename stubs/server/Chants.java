/*
 * STAND-IN part of the PHP backend: chant schedules (schedules, schedule_items, subscribe), the clip library
 * (clips) and each clip's file at clips/<id>.wav. The library is a few short sine-tone WAVs that this class
 * writes into data/clips/ at start. A schedule is seen by its owner, and when public by the owner's followers,
 * who may subscribe to it.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Chants {

    static final class Schedule {
        String id, owner, name;
        boolean isPublic;
        final Set<String> subscribers = new HashSet<>();
    }

    static final class Item {
        String id, scheduleId, weekdays, ontime, offtime;
        int slnum, activity;
        List<Integer> clips = new ArrayList<>();
    }

    static final class Clip {
        int id;
        String name, category;
        Path file;
        long size;
    }

    private static final Map<String, Schedule> SCHEDULES = new LinkedHashMap<>();
    private static final Map<String, Item> ITEMS = new LinkedHashMap<>();
    private static final Map<Integer, Clip> CLIPS = new LinkedHashMap<>();
    private static final int RATE = 16000;

    static void register() throws Exception {
        Path dir = ApiServer.DATA.resolve("clips");
        Files.createDirectories(dir);
        // name, category, Hz, seconds, bell (decaying) or steady
        Object[][] lib = {
                {"Tone 220 Hz", "tones", 220, 1.5, false},
                {"Tone 330 Hz", "tones", 330, 1.5, false},
                {"Tone 440 Hz", "tones", 440, 1.5, false},
                {"Bell 660 Hz", "bells", 660, 2.0, true},
                {"Bell 880 Hz", "bells", 880, 2.0, true},
                {"Drone 110 Hz", "drones", 110, 3.0, false},
        };
        for (int i = 0; i < lib.length; i++) {
            Clip c = new Clip();
            c.id = i + 1;
            c.name = (String) lib[i][0];
            c.category = (String) lib[i][1];
            c.file = dir.resolve(c.id + ".wav");
            byte[] wav = wav((Integer) lib[i][2], (Double) lib[i][3], (Boolean) lib[i][4]);
            Files.write(c.file, wav);
            c.size = wav.length;
            CLIPS.put(c.id, c);
        }

        ApiServer.api("schedules", r -> {
            String me = r.requireUid();
            String action = r.need("action");
            if (action.equals("list")) {
                JSONArray mine = new JSONArray(), following = new JSONArray();
                Set<String> followed = Users.following(me);
                for (Schedule s : SCHEDULES.values()) {
                    if (s.owner.equals(me)) mine.put(json(s, me));
                    else if (s.isPublic && followed.contains(s.owner)) following.put(json(s, me));
                }
                return new JSONObject().put("mine", mine).put("following", following);
            }
            if (action.equals("create")) {
                Schedule s = new Schedule();
                s.id = ApiServer.newId();
                s.owner = me;
                s.name = r.need("name").trim();
                SCHEDULES.put(s.id, s);
                return new JSONObject().put("id", s.id).put("schedule", json(s, me));
            }
            Schedule s = own(r.need("id"), me);
            switch (action) {
                case "rename": s.name = r.need("name").trim(); break;
                case "set_public": s.isPublic = r.body.optBoolean("public"); break;
                case "delete":
                    SCHEDULES.remove(s.id);
                    ITEMS.values().removeIf(it -> it.scheduleId.equals(s.id));
                    return new JSONObject();
                default: throw new ApiServer.ApiError(400, "Unknown action " + action);
            }
            return new JSONObject().put("schedule", json(s, me));
        });

        ApiServer.api("schedule_items", r -> {
            String me = r.requireUid();
            String action = r.need("action");
            if (action.equals("list")) {
                Schedule s = SCHEDULES.get(r.need("schedule_id"));
                if (s == null || !(s.owner.equals(me) || s.isPublic && Users.isFollowing(me, s.owner)))
                    throw new ApiServer.ApiError(404, "No such schedule");
                List<Item> items = new ArrayList<>();
                for (Item it : ITEMS.values()) if (it.scheduleId.equals(s.id)) items.add(it);
                items.sort(Comparator.comparingInt(it -> it.slnum));
                JSONArray a = new JSONArray();
                for (Item it : items) a.put(json(it));
                return new JSONObject().put("items", a);
            }
            Item it;
            if (action.equals("create")) {
                it = new Item();
                it.id = ApiServer.newId();
                it.scheduleId = own(r.need("schedule_id"), me).id;
            } else {
                it = ITEMS.get(r.need("id"));
                if (it == null) throw new ApiServer.ApiError(404, "No such timer");
                own(it.scheduleId, me);
                if (action.equals("delete")) {
                    ITEMS.remove(it.id);
                    return new JSONObject();
                }
                if (!action.equals("update")) throw new ApiServer.ApiError(400, "Unknown action " + action);
            }
            String days = r.need("weekdays"), on = r.need("ontime"), off = r.need("offtime");
            if (!days.matches("[-0-6]{7}")) throw new ApiServer.ApiError(400, "Bad weekdays " + days);
            if (!hhmm(on) || !hhmm(off)) throw new ApiServer.ApiError(400, "Times are HHMM");
            List<Integer> clips = new ArrayList<>();
            JSONArray a = r.body.optJSONArray("clips");
            for (int i = 0; a != null && i < a.length(); i++) {
                int id = Integer.parseInt(a.get(i).toString());
                if (!CLIPS.containsKey(id)) throw new ApiServer.ApiError(400, "No such clip " + id);
                clips.add(id);
            }
            it.slnum = Integer.parseInt(r.need("slnum"));
            it.activity = Integer.parseInt(r.need("activity"));
            it.weekdays = days;
            it.ontime = on;
            it.offtime = off;
            it.clips = clips;
            ITEMS.put(it.id, it);
            return new JSONObject().put("id", it.id).put("item", json(it));
        });

        ApiServer.api("subscribe", r -> {
            String me = r.requireUid();
            Schedule s = SCHEDULES.get(r.need("schedule_id"));
            if (s == null || s.owner.equals(me) || !s.isPublic || !Users.isFollowing(me, s.owner))
                throw new ApiServer.ApiError(404, "No such schedule");
            String action = r.need("action");
            if (action.equals("subscribe")) s.subscribers.add(me);
            else if (action.equals("unsubscribe")) s.subscribers.remove(me);
            else throw new ApiServer.ApiError(400, "Unknown action " + action);
            return new JSONObject().put("subscribed", s.subscribers.contains(me));
        });

        ApiServer.api("clips", r -> {
            r.requireUid();
            String q = r.str("q") == null ? "" : r.str("q").trim().toLowerCase(Locale.ROOT);
            String category = r.str("category");
            JSONArray a = new JSONArray();
            for (Clip c : CLIPS.values()) {
                if (!c.name.toLowerCase(Locale.ROOT).contains(q)) continue;
                if (category != null && !category.isEmpty() && !category.equals(c.category)) continue;
                a.put(json(c));
            }
            return new JSONObject().put("clips", a);
        });

        ApiServer.file("clips/", r -> {
            for (Clip c : CLIPS.values()) if (c.file.getFileName().toString().equals(r.rest)) return c.file;
            return null;
        });
    }

    /** The schedule, when it exists and me owns it; else 404 / 403. */
    private static Schedule own(String id, String me) {
        Schedule s = SCHEDULES.get(id);
        if (s == null) throw new ApiServer.ApiError(404, "No such schedule");
        if (!s.owner.equals(me)) throw new ApiServer.ApiError(403, "Not your schedule");
        return s;
    }

    private static boolean hhmm(String t) {
        return t.matches("\\d{4}") && Integer.parseInt(t.substring(0, 2)) < 24 && Integer.parseInt(t.substring(2)) < 60;
    }

    private static JSONObject json(Schedule s, String viewer) {
        Users.User o = Users.byId(s.owner);
        int items = 0;
        for (Item it : ITEMS.values()) if (it.scheduleId.equals(s.id)) items++;
        return new JSONObject().put("id", s.id).put("name", s.name).put("is_public", s.isPublic)
                .put("items", items).put("owner_id", s.owner)
                .put("owner_name", o == null ? "" : o.name).put("owner_username", o == null ? "" : o.username)
                .put("subscribed", s.subscribers.contains(viewer));
    }

    private static JSONObject json(Item it) {
        JSONArray clips = new JSONArray();
        for (int id : it.clips) clips.put(json(CLIPS.get(id)));
        return new JSONObject().put("id", it.id).put("schedule_id", it.scheduleId).put("slnum", it.slnum)
                .put("activity", it.activity).put("weekdays", it.weekdays).put("ontime", it.ontime)
                .put("offtime", it.offtime).put("clips", clips);
    }

    private static JSONObject json(Clip c) {
        return new JSONObject().put("id", c.id).put("name", c.name).put("category", c.category)
                .put("size", c.size).put("url", ApiServer.BASE + "clips/" + c.file.getFileName());
    }

    /** A 16-bit mono PCM WAV of a sine tone, faded in and out (a bell fades away). */
    private static byte[] wav(int hz, double seconds, boolean bell) {
        int n = (int) (RATE * seconds);
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + 2 * n);
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + 2 * n, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, RATE, 4); le(out, 2 * RATE, 4); le(out, 2, 2); le(out, 16, 2);
        out.writeBytes("data".getBytes());
        le(out, 2 * n, 4);
        int fade = RATE / 50;
        for (int i = 0; i < n; i++) {
            double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
            if (bell) env *= Math.exp(-3.0 * i / n);
            le(out, (int) (0.5 * 32767 * env * Math.sin(2 * Math.PI * hz * i / RATE)), 2);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }

    private Chants() {}
}
