/*
 * STAND-IN part of the PHP backend: the accounts the server keeps (users, salted password hashes, sign-in tokens,
 * follows). Shared by every area of stubs/server (see ApiServer's top comment). Callers hold ApiServer.LOCK (every
 * api handler does).
 */

import org.json.JSONObject;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Users {

    /** One account. */
    public static final class User {
        public final String id;
        public String name;
        public String username;
        public String email;
        public String bio = "";
        public String phone = "";
        public boolean hasPhoto;
        public final long created;
        String salt;
        String hash;

        User(String id, long created) { this.id = id; this.created = created; }
    }

    private static final SecureRandom RNG = new SecureRandom();
    private static final Map<String, User> BY_ID = new LinkedHashMap<>();
    private static final Map<String, String> TOKENS = new HashMap<>();
    /** uid -> ids that uid follows / ids that follow uid. */
    private static final Map<String, Set<String>> FOLLOWING = new HashMap<>();
    private static final Map<String, Set<String>> FOLLOWERS = new HashMap<>();

    public static User byId(String id) { return id == null ? null : BY_ID.get(id); }

    public static User byUsername(String username) {
        if (username == null) return null;
        for (User u : BY_ID.values()) if (u.username.equalsIgnoreCase(username.trim())) return u;
        return null;
    }

    public static User byEmail(String email) {
        if (email == null) return null;
        for (User u : BY_ID.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** An email address or a username, as the login form takes either. */
    public static User byLogin(String login) {
        if (login == null) return null;
        return login.contains("@") ? byEmail(login) : byUsername(login);
    }

    public static Collection<User> all() { return Collections.unmodifiableCollection(BY_ID.values()); }

    static User create(String name, String username, String email, String password) {
        User u = new User(ApiServer.newId(), ApiServer.now());
        u.name = name;
        u.username = username;
        u.email = email;
        setPassword(u, password);
        BY_ID.put(u.id, u);
        return u;
    }

    static void setPassword(User u, String password) {
        byte[] salt = new byte[16];
        RNG.nextBytes(salt);
        u.salt = Base64.getEncoder().encodeToString(salt);
        u.hash = hash(password, salt);
    }

    static boolean checkPassword(User u, String password) {
        return password != null && hash(password, Base64.getDecoder().decode(u.salt)).equals(u.hash);
    }

    private static String hash(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** A new sign-in token for u; earlier tokens stay valid (several devices may be signed in). */
    static String newToken(User u) {
        byte[] b = new byte[24];
        RNG.nextBytes(b);
        String t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        TOKENS.put(t, u.id);
        return t;
    }

    public static String uidForToken(String token) {
        if (token == null) return null;
        synchronized (ApiServer.LOCK) { return TOKENS.get(token); }
    }

    public static Set<String> following(String uid) {
        return Collections.unmodifiableSet(FOLLOWING.getOrDefault(uid, Collections.emptySet()));
    }

    public static Set<String> followers(String uid) {
        return Collections.unmodifiableSet(FOLLOWERS.getOrDefault(uid, Collections.emptySet()));
    }

    public static boolean isFollowing(String follower, String followed) { return following(follower).contains(followed); }

    static void setFollowing(String follower, String followed, boolean follow) {
        if (follow) {
            FOLLOWING.computeIfAbsent(follower, k -> new LinkedHashSet<>()).add(followed);
            FOLLOWERS.computeIfAbsent(followed, k -> new LinkedHashSet<>()).add(follower);
        } else {
            FOLLOWING.getOrDefault(follower, new LinkedHashSet<>()).remove(followed);
            FOLLOWERS.getOrDefault(followed, new LinkedHashSet<>()).remove(follower);
        }
    }

    /** The app's User JSON (model.User.fromJson) of u as viewerUid sees it. */
    public static JSONObject json(User u, String viewerUid) {
        JSONObject o = new JSONObject();
        o.put("id", u.id);
        o.put("username", u.username);
        o.put("name", u.name);
        o.put("bio", u.bio);
        o.put("email", u.email);
        o.put("phone", u.phone);
        o.put("photo_url", u.hasPhoto ? ApiServer.BASE + "avatars/" + u.id + ".jpg" : "");
        o.put("is_following", viewerUid != null && isFollowing(viewerUid, u.id));
        return o;
    }

    private Users() {}
}
