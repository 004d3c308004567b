package com.renveno.meghavani;

/**
 * Central place for server endpoints.
 */
public final class Config {

    private Config() {}

    // ----- Icecast (audio uplink) -----
    public static final String ICECAST_HOST = "streaming-host.example";
    public static final int ICECAST_PORT = 8000;
    /** Mount path prefix. Actual mount is MOUNT_PREFIX + id. */
    public static final String MOUNT_PREFIX = "/";
    /** Source username used for authenticated Icecast source connections. */
    public static final String ICECAST_SOURCE_USER = "source";

    // ----- MQTT -----
    public static final String MQTT_URI = "tcp://streaming-host.example:1883";
    /** Topic prefix + id => call topic. */
    public static final String TOPIC_PREFIX = "meghavani/call/";

    // ----- Live comments -----
    public static final String COMMENT_TOPIC_PREFIX = "meghavani/chat/";

    // ----- Messaging / scheduling / sessions -----
    public static final String MSG_TOPIC_PREFIX = "meghavani/msg/";
    public static final String SCHED_TOPIC_PREFIX = "meghavani/sched/";
    public static final String SESSION_TOPIC_PREFIX = "meghavani/session/";

    // ----- API / web -----
    public static final String API_BASE = "https://streaming-host.example/meghavani/api/";
    public static final String WEB_BASE = "https://streaming-host.example/meghavani/";
    public static final String IP_SPEAKER_URL = "https://streaming-host.example/meghavani/ipspeaker/";

    // ----- Self-update (version manifest) -----
    public static final String UPDATE_URL = "https://streaming-host.example/meghavani/downloads/version.json";

    // ----- Legal -----
    public static final String PRIVACY_URL = "https://streaming-host.example/meghavani/privacy/";
    public static final String TERMS_URL = "https://streaming-host.example/meghavani/terms/";

    // ----- Google sign-in -----
    // Web OAuth client ID; empty when not configured.
    public static final String GOOGLE_WEB_CLIENT_ID = "";

    // ----- Audio encoding -----
    public static final int SAMPLE_RATE = 44100;
    public static final int AAC_BIT_RATE = 64_000;

    /**
     * The id is appended unchanged, and a '/' in it adds an MQTT topic level. A null id becomes
     * "meghavani/call/null".
     */
    public static String topicFor(String id) {
        return TOPIC_PREFIX + id;
    }

    public static String commentTopicFor(String id) {
        return COMMENT_TOPIC_PREFIX + id;
    }

    public static String inboxTopicFor(String uid) {
        return MSG_TOPIC_PREFIX + uid;
    }

    public static String schedTopicFor(String uid) {
        return SCHED_TOPIC_PREFIX + uid;
    }

    public static String sessionTopicFor(String uid) {
        return SESSION_TOPIC_PREFIX + uid;
    }

    public static String mountFor(String id) {
        // MOUNT_PREFIX is "/", so mountFor("abc") is "/abc". That leading slash is what
        // streamUrlFor relies on to join port and mount.
        return MOUNT_PREFIX + id;
    }

    public static String streamUrlFor(String id) {
        return "http://" + ICECAST_HOST + ":" + ICECAST_PORT + mountFor(id);
    }

    public static String liveLinkFor(String username) {
        // The username is placed in the query string without URL encoding. For "abc" this gives
        // ".../meghavani/live.php?u=abc".
        return WEB_BASE + "live.php?u=" + username;
    }

    public static String avatarUrlFor(String uid) {
        // The same id, for example "d1", maps to ".../meghavani/avatars/d1.jpg".
        return WEB_BASE + "avatars/" + uid + ".jpg";
    }
}
