/*
 * STAND-IN part of the PHP backend: courses (courses, course_lessons, course_access, course_share, course_upload)
 * and the lesson files at lessons/<lesson id>.<ext>, served only to a bearer token whose user may open them.
 * Access to a course, as the app reads it: "owner", "enrolled" (on the paid list), "open" (free) or "locked" (paid,
 * not on the list). Drafts (unpublished) are seen by their owner only. Lesson files live in data/courses/.
 * A student's share link, course_link.php?t=<token>, is the course's page for a browser: the first device that opens
 * it is bound to it by a cookie, another is refused until the owner's "Unlock a new device" (reset_device) lets the
 * next device that opens it be bound instead; it gives no access once the student's access is revoked.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

final class Courses {

    /** The chunk size init hands out; LessonUploader sends at least 64 KiB a chunk. */
    private static final int CHUNK_SIZE = 64 * 1024;
    private static final SecureRandom RNG = new SecureRandom();

    private static final class Course {
        final String id, ownerId;
        String title, description;
        boolean paid, published;
        final List<Lesson> lessons = new ArrayList<>();
        /** User ids on the paid list, in the order they were added. */
        final Set<String> students = new LinkedHashSet<>();
        Course(String id, String ownerId) { this.id = id; this.ownerId = ownerId; }
    }

    private static final class Lesson {
        final String id, kind, file;
        final Course course;
        final long size;
        final int durationSecs;
        String title;
        Lesson(String id, Course course, String title, String kind, String file, long size, int durationSecs) {
            this.id = id; this.course = course; this.title = title; this.kind = kind; this.file = file;
            this.size = size; this.durationSecs = durationSecs;
        }
    }

    private static final class Upload {
        final String id, uid, courseId, filename;
        final long total;
        String title;
        long received;
        Upload(String id, String uid, String courseId, String title, String filename, long total) {
            this.id = id; this.uid = uid; this.courseId = courseId; this.title = title; this.filename = filename;
            this.total = total;
        }
    }

    /** A student's share link for a course; resetAt is when its device binding was last cleared. */
    private static final class Share {
        final String token;
        long resetAt;
        /** The cookie of the device the link is bound to; null until a device opens it. */
        String device;
        Share(String token) { this.token = token; }
    }

    private static final Map<String, Course> COURSES = new LinkedHashMap<>();
    private static final Map<String, Lesson> LESSONS = new HashMap<>();
    private static final Map<String, Upload> UPLOADS = new HashMap<>();
    /** courseId + "/" + userId -> link. */
    private static final Map<String, Share> SHARES = new HashMap<>();

    static void register() {
        ApiServer.api("courses", Courses::courses);
        ApiServer.api("course_lessons", Courses::lessons);
        ApiServer.api("course_access", Courses::access);
        ApiServer.api("course_share", Courses::share);
        ApiServer.api("course_upload", Courses::upload);
        ApiServer.page("course_link.php", Courses::link);
        ApiServer.file("lessons/", r -> {
            String rest = r.rest;
            Lesson l = LESSONS.get(rest.contains(".") ? rest.substring(0, rest.indexOf('.')) : rest);
            if (l == null || !l.file.equals(rest)) return null;
            String uid = r.uid();
            if (uid == null) throw new ApiServer.ApiError(401, "Not signed in");
            if (!visible(l.course, uid) || "locked".equals(accessOf(l.course, uid)))
                throw new ApiServer.ApiError(403, "No access to this lesson");
            return dir("lessons").resolve(l.file);
        });
    }

    // ── courses.php ───────────────────────────────────────────────────────

    private static JSONObject courses(ApiServer.Req r) {
        String uid = r.requireUid();
        String action = r.need("action");
        if (action.equals("list")) {
            JSONArray mine = new JSONArray(), following = new JSONArray();
            for (Course c : COURSES.values()) {
                if (c.ownerId.equals(uid)) mine.put(summary(c, uid));
                else if (c.published && Users.isFollowing(uid, c.ownerId)) following.put(summary(c, uid));
            }
            return new JSONObject().put("mine", mine).put("following", following);
        }
        if (action.equals("get")) return full(visibleCourse(r.need("id"), uid), uid);
        if (action.equals("create")) {
            Course c = new Course(ApiServer.newId(), uid);
            c.title = r.need("title").trim();
            c.description = text(r.str("description"));
            c.paid = r.body.optBoolean("is_paid", false);
            COURSES.put(c.id, c);
            return new JSONObject().put("id", c.id).put("course", full(c, uid));
        }
        Course c = ownCourse(r.need("id"), uid);
        switch (action) {
            case "update":
                if (r.str("title") != null) {
                    if (r.str("title").trim().isEmpty()) throw new ApiServer.ApiError(400, "Title is required");
                    c.title = r.str("title").trim();
                }
                if (r.str("description") != null) c.description = r.str("description").trim();
                break;
            case "set_paid": c.paid = flag(r, "paid"); break;
            case "publish": c.published = flag(r, "published"); break;
            case "delete":
                for (Lesson l : new ArrayList<>(c.lessons)) deleteLesson(l);
                UPLOADS.values().removeIf(u -> u.courseId.equals(c.id) && deletePart(u));
                SHARES.keySet().removeIf(k -> k.startsWith(c.id + "/"));
                COURSES.remove(c.id);
                return new JSONObject().put("deleted", c.id);
            default: throw new ApiServer.ApiError(400, "Unknown action " + action);
        }
        return new JSONObject().put("course", full(c, uid));
    }

    /** A course as the list shows it: counts of lessons and students, and the viewer's access. */
    private static JSONObject summary(Course c, String uid) {
        Users.User owner = Users.byId(c.ownerId);
        return new JSONObject()
                .put("id", c.id)
                .put("title", c.title)
                .put("description", c.description)
                .put("is_paid", c.paid)
                .put("is_published", c.published)
                .put("owner_id", c.ownerId)
                .put("owner_name", owner == null ? "" : owner.name)
                .put("owner_username", owner == null ? "" : owner.username)
                .put("lessons", c.lessons.size())
                .put("students", c.students.size())
                .put("access", accessOf(c, uid));
    }

    /** A course with its lessons; a locked viewer gets no lesson urls. */
    private static JSONObject full(Course c, String uid) {
        boolean locked = "locked".equals(accessOf(c, uid));
        JSONArray a = new JSONArray();
        for (Lesson l : c.lessons) {
            JSONObject o = lessonJson(l);
            if (locked) o.remove("url");
            a.put(o);
        }
        return summary(c, uid).put("lessons", a);
    }

    private static JSONObject lessonJson(Lesson l) {
        return new JSONObject()
                .put("id", l.id)
                .put("course_id", l.course.id)
                .put("title", l.title)
                .put("kind", l.kind)
                .put("size", l.size)
                .put("duration_secs", l.durationSecs)
                .put("url", ApiServer.BASE + "lessons/" + l.file);
    }

    private static String accessOf(Course c, String uid) {
        if (c.ownerId.equals(uid)) return "owner";
        if (c.students.contains(uid)) return "enrolled";
        return c.paid ? "locked" : "open";
    }

    private static boolean visible(Course c, String uid) { return c.published || c.ownerId.equals(uid); }

    private static Course visibleCourse(String id, String uid) {
        Course c = COURSES.get(id);
        if (c == null || !visible(c, uid)) throw new ApiServer.ApiError(404, "Course not found");
        return c;
    }

    private static Course ownCourse(String id, String uid) {
        Course c = visibleCourse(id, uid);
        if (!c.ownerId.equals(uid)) throw new ApiServer.ApiError(403, "Only the course's owner can do that");
        return c;
    }

    // ── course_lessons.php ────────────────────────────────────────────────

    private static JSONObject lessons(ApiServer.Req r) {
        String uid = r.requireUid();
        String action = r.need("action");
        if (action.equals("reorder")) {
            Course c = ownCourse(r.need("course_id"), uid);
            JSONArray ids = r.body.optJSONArray("lesson_ids");
            List<Lesson> order = new ArrayList<>();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Lesson l = LESSONS.get(ids.optString(i));
                if (l == null || l.course != c || order.contains(l))
                    throw new ApiServer.ApiError(400, "lesson_ids must list this course's lessons once each");
                order.add(l);
            }
            if (order.size() != c.lessons.size())
                throw new ApiServer.ApiError(400, "lesson_ids must list this course's lessons once each");
            c.lessons.clear();
            c.lessons.addAll(order);
            return full(c, uid);
        }
        Lesson l = LESSONS.get(r.need("id"));
        if (l == null) throw new ApiServer.ApiError(404, "Lesson not found");
        ownCourse(l.course.id, uid);
        if (action.equals("update")) {
            l.title = r.need("title").trim();
            return new JSONObject().put("lesson", lessonJson(l));
        }
        if (action.equals("delete")) {
            deleteLesson(l);
            return new JSONObject().put("deleted", l.id);
        }
        throw new ApiServer.ApiError(400, "Unknown action " + action);
    }

    private static void deleteLesson(Lesson l) {
        l.course.lessons.remove(l);
        LESSONS.remove(l.id);
        try { Files.deleteIfExists(dir("lessons").resolve(l.file)); } catch (Exception ignored) {}
    }

    // ── course_access.php ─────────────────────────────────────────────────

    private static JSONObject access(ApiServer.Req r) {
        String uid = r.requireUid();
        String action = r.need("action");
        if (action.equals("check")) {
            Course c = visibleCourse(r.need("course_id"), uid);
            return new JSONObject().put("course_id", c.id).put("access", accessOf(c, uid));
        }
        Course c = ownCourse(r.need("course_id"), uid);
        switch (action) {
            case "list": {
                JSONArray a = new JSONArray();
                for (String id : c.students) {
                    Users.User u = Users.byId(id);
                    if (u != null) a.put(Users.json(u, uid));
                }
                return new JSONObject().put("students", a);
            }
            case "grant": {
                Users.User u = r.str("user_id") != null ? Users.byId(r.str("user_id"))
                        : Users.byUsername(r.need("username").trim().replaceFirst("^@", ""));
                if (u == null) throw new ApiServer.ApiError(404, "No such user");
                if (u.id.equals(c.ownerId)) throw new ApiServer.ApiError(400, "You own this course");
                c.students.add(u.id);
                // "following": whether the student follows the owner, so sees the course in their list.
                return new JSONObject().put("user",
                        Users.json(u, uid).put("following", Users.isFollowing(u.id, c.ownerId)));
            }
            case "revoke": {
                String id = r.need("user_id");
                if (!c.students.remove(id)) throw new ApiServer.ApiError(404, "Not on this course's paid list");
                SHARES.remove(c.id + "/" + id);
                return new JSONObject().put("students", c.students.size());
            }
            case "invite": return invite(r, c, uid);
            default: throw new ApiServer.ApiError(400, "Unknown action " + action);
        }
    }

    /**
     * Puts the account with that email (else that mobile) on the paid list, making the account first when there
     * is none ("created"). The invitation can't be sent from here: it is written to the log.
     */
    private static JSONObject invite(ApiServer.Req r, Course c, String uid) {
        String name = r.need("name").trim();
        String email = text(r.str("email")).trim();
        String mobile = text(r.str("mobile")).trim();
        if (email.isEmpty() && mobile.isEmpty()) throw new ApiServer.ApiError(400, "An email or a mobile number is required");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new ApiServer.ApiError(400, "Invalid email address");
        Users.User u = email.isEmpty() ? null : Users.byEmail(email);
        if (u == null && !mobile.isEmpty()) {
            String digits = mobile.replaceAll("\\D", "");
            for (Users.User x : Users.all()) if (!digits.isEmpty() && x.phone.replaceAll("\\D", "").equals(digits)) u = x;
        }
        boolean created = u == null;
        if (created) {
            byte[] pw = new byte[12];
            RNG.nextBytes(pw);
            u = Users.create(name, AccountApi.freeUsername(email.isEmpty() ? name : email.substring(0, email.indexOf('@'))),
                    email, Base64.getUrlEncoder().encodeToString(pw));
            u.phone = mobile;
        }
        if (u.id.equals(c.ownerId)) throw new ApiServer.ApiError(400, "You own this course");
        c.students.add(u.id);
        ApiServer.log("INVITE " + c.id + " " + (email.isEmpty() ? mobile : email) + " " + u.username);
        return new JSONObject().put("created", created).put("user", Users.json(u, uid));
    }

    // ── course_share.php ──────────────────────────────────────────────────

    private static JSONObject share(ApiServer.Req r) {
        String uid = r.requireUid();
        String action = r.need("action");
        Course c = ownCourse(r.need("course_id"), uid);
        String student = r.need("user_id");
        if (!c.students.contains(student)) throw new ApiServer.ApiError(400, "That user has no access to this course");
        if (!action.equals("get_or_create") && !action.equals("reset_device"))
            throw new ApiServer.ApiError(400, "Unknown action " + action);
        Share s = SHARES.computeIfAbsent(c.id + "/" + student, k -> new Share(randomToken()));
        if (action.equals("reset_device")) {
            s.resetAt = ApiServer.now();
            s.device = null;
        }
        return new JSONObject().put("url", ApiServer.BASE + "course_link.php?t=" + s.token).put("reset_at", s.resetAt);
    }

    // ── course_link.php ───────────────────────────────────────────────────

    /** The course's title and lessons, each opened through the same link (&lesson=<id> sends its file). */
    private static Object link(ApiServer.Req r) throws Exception {
        String token = r.need("t");
        String key = null;
        for (Map.Entry<String, Share> e : SHARES.entrySet()) if (e.getValue().token.equals(token)) key = e.getKey();
        Course c = key == null ? null : COURSES.get(key.substring(0, key.indexOf('/')));
        if (c == null || !c.published) throw new ApiServer.ApiError(403, "This link gives no access to a course");
        Share s = SHARES.get(key);
        String device = r.cookie("course_device");
        if (s.device == null) {
            if (device == null) {
                device = randomToken();
                r.header("Set-Cookie", "course_device=" + device + "; Path=/meghavani/; Secure; HttpOnly");
            }
            s.device = device;
        } else if (!s.device.equals(device)) {
            throw new ApiServer.ApiError(403, "This link is open on another device; the course's owner can unlock a new one");
        }
        if (r.str("lesson") != null) {
            Lesson l = LESSONS.get(r.str("lesson"));
            if (l == null || l.course != c) throw new ApiServer.ApiError(404, "Lesson not found");
            return dir("lessons").resolve(l.file);
        }
        StringBuilder b = new StringBuilder("<h1>").append(ApiServer.esc(c.title)).append("</h1><ol>");
        for (Lesson l : c.lessons)
            b.append("<li><a href=\"course_link.php?t=").append(token).append("&amp;lesson=").append(l.id).append("\">")
                    .append(ApiServer.esc(l.title)).append("</a>");
        return ApiServer.html(c.title, b.append("</ol>").toString());
    }

    // ── course_upload.php ─────────────────────────────────────────────────

    private static JSONObject upload(ApiServer.Req r) throws Exception {
        String uid = r.requireUid();
        String action = r.need("action");
        if (action.equals("init")) {
            Course c = ownCourse(r.need("course_id"), uid);
            String filename = r.need("filename");
            long total;
            try { total = Long.parseLong(r.need("total_size")); }
            catch (NumberFormatException e) { throw new ApiServer.ApiError(400, "Bad total_size"); }
            if (total <= 0) throw new ApiServer.ApiError(400, "The file is empty");
            String title = r.str("title") == null || r.str("title").trim().isEmpty() ? filename : r.str("title").trim();
            // An unfinished upload of the same file to the same course resumes where it stopped.
            Upload u = null;
            for (Upload x : UPLOADS.values())
                if (x.uid.equals(uid) && x.courseId.equals(c.id) && x.filename.equals(filename) && x.total == total) u = x;
            if (u == null) {
                u = new Upload(ApiServer.newId(), uid, c.id, title, filename, total);
                UPLOADS.put(u.id, u);
                Files.write(part(u), new byte[0]);
            }
            u.title = title;
            return new JSONObject().put("upload_id", u.id).put("chunk_size", CHUNK_SIZE).put("received", u.received);
        }
        Upload u = UPLOADS.get(r.need("upload_id"));
        if (u == null || !u.uid.equals(uid)) throw new ApiServer.ApiError(404, "Upload not found");
        switch (action) {
            case "chunk": {
                long offset;
                try { offset = Long.parseLong(r.need("offset")); }
                catch (NumberFormatException e) { throw new ApiServer.ApiError(400, "Bad offset"); }
                if (offset != u.received) {
                    r.status(409);
                    return new JSONObject().put("ok", false).put("error", "Offset mismatch").put("received", u.received);
                }
                if (u.received + r.raw.length > u.total) throw new ApiServer.ApiError(400, "More data than announced");
                Files.write(part(u), r.raw, StandardOpenOption.APPEND);
                u.received += r.raw.length;
                return new JSONObject().put("received", u.received);
            }
            case "finish": {
                if (u.received != u.total)
                    throw new ApiServer.ApiError(400, "Upload incomplete: " + u.received + " of " + u.total + " bytes");
                Course c = COURSES.get(u.courseId);
                if (c == null) throw new ApiServer.ApiError(404, "Course not found");
                String ext = u.filename.contains(".") ? u.filename.substring(u.filename.lastIndexOf('.') + 1)
                        .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "") : "";
                if (ext.isEmpty()) ext = "bin";
                String kind = ext.equals("pdf") ? "pdf" : ext.equals("mp4") ? "video" : "audio";
                String id = ApiServer.newId();
                Path f = dir("lessons").resolve(id + "." + ext);
                Files.move(part(u), f, StandardCopyOption.REPLACE_EXISTING);
                UPLOADS.remove(u.id);
                Lesson l = new Lesson(id, c, u.title, kind, f.getFileName().toString(), Files.size(f),
                        kind.equals("audio") ? durationSecs(f) : 0);
                c.lessons.add(l);
                LESSONS.put(l.id, l);
                return new JSONObject().put("lesson", lessonJson(l));
            }
            case "abort":
                UPLOADS.remove(u.id);
                deletePart(u);
                return new JSONObject().put("aborted", u.id);
            default: throw new ApiServer.ApiError(400, "Unknown action " + action);
        }
    }

    /** Length of audio the JDK can read (WAV, AU, AIFF); 0 when unknown. */
    private static int durationSecs(Path f) {
        try {
            AudioFileFormat ff = AudioSystem.getAudioFileFormat(f.toFile());
            float rate = ff.getFormat().getFrameRate();
            if (ff.getFrameLength() > 0 && rate > 0) return Math.round(ff.getFrameLength() / rate);
        } catch (Exception ignored) {}
        return 0;
    }

    private static Path part(Upload u) throws Exception { return dir("uploads").resolve(u.id + ".part"); }

    private static boolean deletePart(Upload u) {
        try { Files.deleteIfExists(part(u)); } catch (Exception ignored) {}
        return true;
    }

    private static Path dir(String name) throws Exception {
        return Files.createDirectories(ApiServer.DATA.resolve("courses").resolve(name));
    }

    private static String randomToken() {
        byte[] b = new byte[18];
        RNG.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static boolean flag(ApiServer.Req r, String k) { return Boolean.parseBoolean(r.need(k)); }

    private static String text(String s) { return s == null ? "" : s; }

    private Courses() {}
}
