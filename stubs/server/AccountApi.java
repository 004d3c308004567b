/*
 * STAND-IN part of the PHP backend: accounts (register, login, google_login, request_otp, verify_otp,
 * reset_password, me, update_profile), avatars/<id>.jpg and downloads/ (version.json for the update check).
 * Emailed codes can't be mailed here: each one is written to stubs/run/api.log as "OTP <email> <code>".
 */

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class AccountApi {

    private static final long OTP_LIFE_MS = 10 * 60 * 1000;
    private static final SecureRandom RNG = new SecureRandom();

    /** A code sent to an address, for a purpose ("register", or "" for sign-in / password reset). */
    private static final class Otp {
        final String code, purpose;
        final long expires;
        Otp(String code, String purpose, long expires) { this.code = code; this.purpose = purpose; this.expires = expires; }
    }

    /** lower-cased email -> the newest code sent to it. */
    private static final Map<String, Otp> OTPS = new HashMap<>();

    static void register() {
        ApiServer.api("register", AccountApi::register);
        ApiServer.api("login", r -> {
            Users.User u = Users.byLogin(r.need("login").trim());
            if (u == null || !Users.checkPassword(u, r.str("password")))
                throw new ApiServer.ApiError(401, "Wrong email/username or password");
            return signedIn(u);
        });
        ApiServer.api("google_login", r -> {
            throw new ApiServer.ApiError(400, "Google sign-in is not available on this server");
        });
        ApiServer.api("request_otp", AccountApi::requestOtp);
        ApiServer.api("verify_otp", r -> {
            String email = r.need("email").trim();
            Users.User u = Users.byEmail(email);
            if (u == null) throw new ApiServer.ApiError(404, "No account with this email");
            takeCode(email, "", r.need("code"));
            return signedIn(u);
        });
        ApiServer.api("reset_password", r -> {
            String email = r.need("email").trim();
            String pw = r.need("new_password");
            Users.User u = Users.byEmail(email);
            if (u == null) throw new ApiServer.ApiError(404, "No account with this email");
            if (pw.length() < 6) throw new ApiServer.ApiError(400, "Password must be at least 6 characters");
            takeCode(email, "", r.need("code"));
            Users.setPassword(u, pw);
            return signedIn(u);
        });
        ApiServer.api("me", r -> new JSONObject().put("user", me(r.requireUid())));
        ApiServer.api("update_profile", AccountApi::updateProfile);

        ApiServer.file("avatars/", r -> {
            String rest = r.rest;
            if (!rest.endsWith(".jpg")) return null;
            Users.User u = Users.byId(rest.substring(0, rest.length() - 4));
            return u != null && u.hasPhoto ? avatar(u.id) : null;
        });
        // The update manifest and any download it names: files kept in stubs/downloads/.
        ApiServer.file("downloads/", r -> {
            if (r.rest.isEmpty() || r.rest.contains("/") || r.rest.startsWith(".")) return null;
            return downloads().resolve(r.rest);
        });
    }

    private static JSONObject register(ApiServer.Req r) {
        String name = r.need("name").trim();
        String email = r.need("email").trim();
        String password = r.need("password");
        String username = r.str("username") == null ? "" : r.str("username").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiServer.ApiError(400, "Invalid email address");
        if (password.length() < 6) throw new ApiServer.ApiError(400, "Password must be at least 6 characters");
        if (!username.isEmpty() && !username.matches("[a-z0-9._]{3,30}"))
            throw new ApiServer.ApiError(400, "Username must be 3-30 characters: a-z, 0-9, . or _");
        if (Users.byEmail(email) != null) throw new ApiServer.ApiError(409, "This email is already registered");
        if (!username.isEmpty() && Users.byUsername(username) != null)
            throw new ApiServer.ApiError(409, "This username is taken");
        takeCode(email, "register", r.need("code"));
        if (username.isEmpty()) username = freeUsername(email.substring(0, email.indexOf('@')));
        return signedIn(Users.create(name, username, email, password));
    }

    /** An unused username made from a name or an email's local part. */
    static String freeUsername(String from) {
        String base = from.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9._]", "");
        if (base.length() > 24) base = base.substring(0, 24);
        while (base.length() < 3) base += "_";
        String u = base;
        for (int i = 2; Users.byUsername(u) != null; i++) u = base + i;
        return u;
    }

    private static JSONObject requestOtp(ApiServer.Req r) {
        String email = r.need("email").trim();
        String purpose = r.str("purpose") == null ? "" : r.str("purpose");
        if (!purpose.isEmpty() && !purpose.equals("register"))
            throw new ApiServer.ApiError(400, "Unknown purpose " + purpose);
        if (purpose.equals("register")) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiServer.ApiError(400, "Invalid email address");
            if (Users.byEmail(email) != null) throw new ApiServer.ApiError(409, "This email is already registered");
        } else if (Users.byEmail(email) == null) {
            throw new ApiServer.ApiError(404, "No account with this email");
        }
        String code = String.format("%06d", RNG.nextInt(1_000_000));
        OTPS.put(email.toLowerCase(), new Otp(code, purpose, ApiServer.now() + OTP_LIFE_MS));
        ApiServer.log("OTP " + email + " " + code);
        return new JSONObject().put("sent", true);
    }

    /** Uses up the newest code sent to email for purpose; a wrong, stale or other-purpose code is a 400. */
    private static void takeCode(String email, String purpose, String code) {
        Otp o = OTPS.get(email.toLowerCase());
        if (o == null || !o.purpose.equals(purpose) || o.expires < ApiServer.now() || !o.code.equals(code.trim()))
            throw new ApiServer.ApiError(400, "Invalid or expired code");
        OTPS.remove(email.toLowerCase());
    }

    /** The reply of every sign-in: {"ok":true,"token":...,"user":{...}}. */
    private static JSONObject signedIn(Users.User u) {
        return new JSONObject().put("token", Users.newToken(u)).put("user", me(u.id));
    }

    /** The user's own JSON with the follow counts ProfileActivity shows. */
    private static JSONObject me(String uid) {
        Users.User u = Users.byId(uid);
        if (u == null) throw new ApiServer.ApiError(401, "Not signed in");
        return Users.json(u, null)
                .put("following_count", Users.following(uid).size())
                .put("followers_count", Users.followers(uid).size());
    }

    private static JSONObject updateProfile(ApiServer.Req r) throws Exception {
        String uid = r.requireUid();
        Users.User u = Users.byId(uid);
        if (r.str("photo_base64") != null) {
            byte[] jpeg;
            try { jpeg = Base64.getMimeDecoder().decode(r.str("photo_base64")); }
            catch (IllegalArgumentException e) { throw new ApiServer.ApiError(400, "Photo is not valid base64"); }
            if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8)
                throw new ApiServer.ApiError(400, "Photo must be a JPEG");
            Files.createDirectories(avatar(uid).getParent());
            Files.write(avatar(uid), jpeg);
            u.hasPhoto = true;
        }
        if (r.body.optBoolean("remove_photo", false)) {
            Files.deleteIfExists(avatar(uid));
            u.hasPhoto = false;
        }
        if (r.str("bio") != null) u.bio = r.str("bio");
        if (r.str("phone") != null) u.phone = r.str("phone");
        return new JSONObject().put("user", me(uid));
    }

    private static Path avatar(String uid) { return ApiServer.DATA.resolve("avatars").resolve(uid + ".jpg"); }

    private static Path downloads() {
        return Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath().resolve("downloads");
    }

    private AccountApi() {}
}
