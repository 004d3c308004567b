/*
 * STAND-IN for the app's PHP backend at https://streaming-host.example/meghavani/ (the real one can't be had).
 * A small working server: JDK HttpsServer + org.json, data kept in memory, files under the data dir.
 * Started by stubs/start (javac of every stubs/server/*.java into stubs/run/classes, then `java ApiServer`).
 *
 * ===================================== EXTENSION POINT =====================================
 * Add an area in its OWN file stubs/server/<Area>.java (default package, no edits to this file):
 *
 *     final class NotesApi {
 *         static void register() {                          // found and called at start-up (below)
 *             ApiServer.api("notes", r -> {                  // serves POST/GET .../meghavani/api/notes.php
 *                 String uid = r.requireUid();               // authed user id, or 401 {"ok":false,"error":...}
 *                 String action = r.need("action");          // body key (or query param), 400 when absent
 *                 JSONObject out = new JSONObject();
 *                 out.put("notes", new JSONArray());         // "ok":true is added when the handler leaves it out
 *                 return out;
 *             });
 *             ApiServer.file("notes/", r -> ApiServer.DATA.resolve("notes").resolve(r.rest));  // GET .../meghavani/notes/<rest>
 *         }
 *     }
 *
 * After adding or changing a file, `bash stubs/start` compiles stubs/server/*.java and restarts this server (only
 * when the sources changed; a file that does not compile leaves the running server alone). Data lives in memory and
 * stubs/run/data is emptied at each (re)start.
 * Discovery: every top-level class in stubs/run/classes that has a `static void register()` gets it called once,
 * in class-name order (so no list to edit). Classes that only help others simply have no register().
 *
 * ApiServer.api(name, Api)   Api = JSONObject handle(Req r) throws Exception. Reply: HTTP 200 + the object, with
 *                            "ok":true put in unless the handler set "ok" itself. r.status(409) changes the status.
 *                            Throw new ApiError(4xx, "message") -> that status + {"ok":false,"error":"message"}.
 *                            Any other exception -> 500 {"ok":false,"error":"Server error: ..."}.
 *                            ALL api handlers run one at a time under one global lock (ApiServer.LOCK), so plain
 *                            HashMaps/ArrayLists in static fields need no further synchronisation.
 * ApiServer.page(name, Page)  Page = Object serve(Req r) throws Exception, for .../meghavani/<name> (a page of the site,
 *                            such as "live.php"): returns its HTML text (ApiServer.html(title, body)), or the Path of a file to send as file routes
 *                            do. r.status(302) and r.header("Location", url) make a redirect (return ""). A thrown
 *                            ApiError -> that status and a plain page with its message. Runs under LOCK.
 * ApiServer.file(prefix, FileRoute)  FileRoute = Path serve(Req r) throws Exception, for GET/HEAD of
 *                            .../meghavani/<prefix><rest>; r.rest is <rest> (URL-decoded). Return the file's Path
 *                            (null or missing file -> 404 JSON); it is streamed with Content-Type from the extension
 *                            and Range support. serve() runs under LOCK too, the byte streaming does not.
 *                            The longest matching prefix wins; "api/" is the API's.
 * Req                        r.name (endpoint, e.g. "notes"), r.method, r.body (JSONObject; {} when the body
 *                            is not JSON), r.raw (request bytes), r.query (Map of URL query params), r.headers,
 *                            r.rest (file routes), r.cookie(k) (a Cookie header value or null), r.str(k) (body value else query param, null when absent),
 *                            r.need(k) (same, 400 "Missing k" when absent/empty), r.token() (bearer header, else body
 *                            / query "token"), r.uid() (user id of that token or null), r.requireUid() (401 when
 *                            none), r.status(int).
 * Users (Users.java)         Users.byId(id) / byUsername(u) / byEmail(e) / byLogin(emailOrUsername) -> Users.User or
 *                            null (fields id, name, username, email, bio, phone, hasPhoto, created);
 *                            Users.json(u, viewerUid) -> the app's User JSON {id, username, name, bio, email, phone,
 *                            photo_url, is_following}; Users.following(uid) / Users.followers(uid) -> Set<String> of
 *                            ids (live, do not modify); Users.isFollowing(follower, followed); Users.all() -> Collection<User>.
 * ApiServer.BASE             "https://streaming-host.example/meghavani/" (for URLs in replies, e.g. BASE + "clips/x.mp3").
 * ApiServer.DATA             Path of the data dir (stubs/run/data); put an area's files in its own sub-folder.
 * ApiServer.setting(key)     values that stubs/start hands over in stubs/run/server.properties:
 *                            icecast_source_password, icecast_admin_password, icecast_port (8000).
 * ApiServer.log(line)        appends a line to stubs/run/api.log (OTP codes go there as "OTP <email> <code>").
 * ApiServer.newId()          a fresh short unique id string (ids are strings in the app).
 * ApiServer.now()            current time in ms since the epoch (the app's ts fields are ms).
 * ===========================================================================================
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    /** An API endpoint: computes its reply from the request and the server's data. */
    public interface Api { JSONObject handle(Req r) throws Exception; }

    /** A page of the site: its HTML text, or the Path of a file to send. */
    public interface Page { Object serve(Req r) throws Exception; }

    /** A file route: names the file to send for a GET of its prefix + rest. */
    public interface FileRoute { Path serve(Req r) throws Exception; }

    /** Thrown by handlers: becomes {"ok":false,"error":message} with the given 4xx status. */
    public static final class ApiError extends RuntimeException {
        public final int status;
        public ApiError(int status, String message) { super(message); this.status = status; }
    }

    /** One request as the handlers see it. */
    public static final class Req {
        public final String name;
        public final String method;
        public final JSONObject body;
        public final byte[] raw;
        public final Map<String, String> query;
        public final Headers headers;
        public final String rest;
        int status = 200;
        final Headers replyHeaders = new Headers();

        Req(String name, String method, byte[] raw, Map<String, String> query, Headers headers, String rest) {
            this.name = name;
            this.method = method;
            this.raw = raw;
            this.query = query;
            this.headers = headers;
            this.rest = rest;
            JSONObject b;
            try { b = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)); }
            catch (Exception e) { b = new JSONObject(); }
            this.body = b;
        }

        /** Body value (as text), else query param; null when absent. */
        public String str(String k) {
            if (body.has(k) && !body.isNull(k)) return String.valueOf(body.get(k));
            return query.get(k);
        }

        /** Like str, but a missing or empty value is a 400. */
        public String need(String k) {
            String v = str(k);
            if (v == null || v.isEmpty()) throw new ApiError(400, "Missing " + k);
            return v;
        }

        public String token() {
            String h = headers.getFirst("Authorization");
            if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) && h.length() > 7) return h.substring(7).trim();
            String t = str("token");
            return t == null || t.isEmpty() ? null : t;
        }

        public String uid() { return Users.uidForToken(token()); }

        public String requireUid() {
            String u = uid();
            if (u == null) throw new ApiError(401, "Not signed in");
            return u;
        }

        public void status(int s) { status = s; }

        /** Sets a header of the reply (pages). */
        public void header(String k, String v) { replyHeaders.set(k, v); }

        public String cookie(String k) {
            String h = headers.getFirst("Cookie");
            if (h != null) for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(k)) return kv[1];
            }
            return null;
        }
    }

    /** Every api handler and file route's serve() runs while holding this. */
    public static final Object LOCK = new Object();
    public static final Path RUN = Paths.get(System.getProperty("stubs.run", "stubs/run")).toAbsolutePath();
    public static final Path DATA = RUN.resolve("data");
    /** The site's public base, as Config.WEB_BASE. */
    public static final String BASE = "https://streaming-host.example/meghavani/";

    private static final Map<String, Api> APIS = new HashMap<>();
    private static final Map<String, FileRoute> FILES = new TreeMap<>();
    private static final Map<String, Page> PAGES = new HashMap<>();
    private static final Properties SETTINGS = new Properties();
    private static final AtomicLong IDS = new AtomicLong();

    public static void api(String name, Api handler) {
        if (APIS.put(name, handler) != null) System.err.println("api " + name + " registered twice");
    }

    public static void file(String prefix, FileRoute route) { FILES.put(prefix, route); }

    public static void page(String name, Page page) { PAGES.put(name, page); }

    /** Text made safe for HTML. */
    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain page: its title (text) and body (HTML). */
    public static String html(String title, String body) {
        return "<!DOCTYPE html><meta charset=utf-8><title>" + esc(title) + "</title>" + body;
    }

    public static String setting(String key) { return SETTINGS.getProperty(key); }

    public static long now() { return System.currentTimeMillis(); }

    public static String newId() {
        return Long.toString(System.currentTimeMillis(), 36) + Long.toString(IDS.incrementAndGet(), 36);
    }

    public static synchronized void log(String line) {
        try {
            Files.writeString(RUN.resolve("api.log"), line + "\n", StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) { System.err.println("log: " + e); }
    }

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(RUN.resolve("server.properties").toFile())) { SETTINGS.load(in); }
        Files.createDirectories(DATA);
        discover();

        char[] pw = SETTINGS.getProperty("keystore_password").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(RUN.resolve("server.p12").toFile())) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.parseInt(SETTINGS.getProperty("port", "443"));
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/meghavani/", ApiServer::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        log(LocalDateTime.now() + " started on " + port + ", apis " + new TreeMap<>(APIS).keySet() + ", files " + FILES.keySet()
                + ", pages " + new TreeMap<>(PAGES).keySet());
    }

    /** Calls register() of every top-level class beside this one that has it. */
    private static void discover() throws Exception {
        File dir = new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String[] names = dir.list((d, n) -> n.endsWith(".class") && !n.contains("$"));
        Arrays.sort(names);
        for (String n : names) {
            Class<?> c = Class.forName(n.substring(0, n.length() - 6));
            if (c == ApiServer.class) continue;
            Method m;
            try { m = c.getDeclaredMethod("register"); } catch (NoSuchMethodException e) { continue; }
            if (!Modifier.isStatic(m.getModifiers())) continue;
            m.setAccessible(true);
            m.invoke(null);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            String path = ex.getRequestURI().getPath().substring("/meghavani/".length());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
            if (path.startsWith("api/") && path.endsWith(".php")) {
                String name = path.substring(4, path.length() - 4);
                Req r = new Req(name, ex.getRequestMethod(), raw, query, ex.getRequestHeaders(), "");
                JSONObject out;
                Api api = APIS.get(name);
                try {
                    if (api == null) throw new ApiError(404, "Unknown endpoint " + name);
                    synchronized (LOCK) { out = api.handle(r); }
                    if (out == null) out = new JSONObject();
                    if (!out.has("ok")) out.put("ok", true);
                    status = r.status;
                } catch (ApiError e) {
                    status = e.status;
                    out = new JSONObject().put("ok", false).put("error", e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 500;
                    out = new JSONObject().put("ok", false).put("error", "Server error: " + e);
                }
                sendJson(ex, status, out);
            } else if (PAGES.containsKey(path)) {
                status = servePage(ex, PAGES.get(path), new Req(path, ex.getRequestMethod(), raw, query, ex.getRequestHeaders(), ""));
            } else {
                status = serveFile(ex, path, query, raw);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            log(LocalDateTime.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + status);
            ex.close();
        }
    }

    private static int serveFile(HttpExchange ex, String path, Map<String, String> query, byte[] raw) throws IOException {
        String prefix = null;
        for (String p : FILES.keySet()) if (path.startsWith(p) && (prefix == null || p.length() > prefix.length())) prefix = p;
        Path f = null;
        try {
            if (prefix == null) throw new ApiError(404, "Not found");
            Req r = new Req(prefix, ex.getRequestMethod(), raw, query, ex.getRequestHeaders(),
                    URLDecoder.decode(path.substring(prefix.length()), StandardCharsets.UTF_8));
            synchronized (LOCK) { f = FILES.get(prefix).serve(r); }
            if (f == null || !Files.isRegularFile(f)) throw new ApiError(404, "Not found");
        } catch (ApiError e) {
            sendJson(ex, e.status, new JSONObject().put("ok", false).put("error", e.getMessage()));
            return e.status;
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, new JSONObject().put("ok", false).put("error", "Server error: " + e));
            return 500;
        }
        return sendFile(ex, f);
    }

    private static int servePage(HttpExchange ex, Page page, Req r) throws IOException {
        Object out;
        try {
            synchronized (LOCK) { out = page.serve(r); }
        } catch (ApiError e) {
            r.status = e.status;
            out = html(e.getMessage(), "<p>" + esc(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 500;
            out = "Server error";
        }
        ex.getResponseHeaders().putAll(r.replyHeaders);
        if (out instanceof Path) {
            if (Files.isRegularFile((Path) out)) return sendFile(ex, (Path) out);
            r.status = 404;
            out = "Not found";
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(r.status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        return r.status;
    }

    /** Sends f whole, or the one byte range the request asks for. */
    private static int sendFile(HttpExchange ex, Path f) throws IOException {
        long len = Files.size(f);
        long from = 0, to = len - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",") && len > 0) {
            String[] p = range.substring(6).split("-", -1);
            try {
                if (p[0].isEmpty()) { from = Math.max(0, len - Long.parseLong(p[1])); }
                else { from = Long.parseLong(p[0]); if (!p[1].isEmpty()) to = Math.min(len - 1, Long.parseLong(p[1])); }
                if (from > to || from >= len) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    ex.sendResponseHeaders(416, -1);
                    return 416;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            } catch (NumberFormatException ignored) { from = 0; to = len - 1; }
        }
        ex.getResponseHeaders().set("Content-Type", contentType(f.getFileName().toString()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long n = to - from + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(n));
            ex.sendResponseHeaders(status, -1);
            return status;
        }
        ex.sendResponseHeaders(status, n == 0 ? -1 : n);
        try (RandomAccessFile in = new RandomAccessFile(f.toFile(), "r"); OutputStream os = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (n > 0) {
                int k = in.read(buf, 0, (int) Math.min(buf.length, n));
                if (k < 0) break;
                os.write(buf, 0, k);
                n -= k;
            }
        } catch (IOException ignored) {
            // the client went away mid-file
        }
        return status;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return n.endsWith(".aac") ? "audio/aac" : "audio/mp4";
        if (n.endsWith(".ogg") || n.endsWith(".opus")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject o) throws IOException {
        byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i);
            String v = i < 0 ? "" : part.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private ApiServer() {}
}
