package com.renveno.meghavani.mqtt;

import android.util.Log;

import com.renveno.meghavani.Config;
import com.renveno.meghavani.model.CallSignal;
import com.renveno.meghavani.model.ChatMessage;
import com.renveno.meghavani.model.Comment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

public class MqttManager {
    private static final String TAG = "MqttManager";
    private static final int COMMENT_LOG_MAX = 200;

    private static MqttManager instance;

    private MqttAsyncClient client;
    private String myUid;
    private String mySessionId;
    private volatile long claimedAt;               // ts of this connection's own session claim
    private final Set<String> followedUids = Collections.synchronizedSet(new HashSet<>());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CommentListener> commentListeners = new CopyOnWriteArrayList<>();
    private volatile String commentTopic;          // currently-subscribed comment topic, or null
    private final List<Comment> commentLog = Collections.synchronizedList(new ArrayList<>());
    private final CopyOnWriteArrayList<MessageListener> messageListeners = new CopyOnWriteArrayList<>();

    /** Global callbacks — registered once, for the whole connection lifetime. */
    public interface Listener {
        void onCallStart(CallSignal signal);
        void onCallEnd(String fromUid);

        /** Another uid's schedule just changed (retained hint on meghavani/sched/<uid>). */
        default void onScheduleBump(String fromUid) {}

        /** Called once MQTT is (re)connected and subscribed. Use to refresh state that
         *  may have been missed while the broker was unreachable. */
        default void onConnected(boolean reconnect) {}

        /** Another device of this same account just connected (last-connect-wins):
         *  this one should drop its sessions so only the newest one stays active. */
        default void onSessionTakenOver() {}
    }

    /** Global callback for 1-to-1 chat messages arriving on meghavani/msg/<myUid>. */
    public interface MessageListener {
        void onMessage(ChatMessage message);

        /** Remote peer reported a receipt of the given {@code kind} for {@code ids}
         *  (chat message ids) in the chat with {@code fromUid}. No-op by default. */
        default void onReceipt(String kind, String fromUid, List<String> ids) {}
    }

    /** Callback for comments arriving on the single currently-subscribed chat topic. */
    public interface CommentListener {
        void onComment(Comment comment);
    }

    public static synchronized MqttManager get() {
        if (instance == null) instance = new MqttManager();
        return instance;
    }

    public void addListener(Listener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public void addCommentListener(CommentListener l) {
        commentListeners.addIfAbsent(l);
    }

    public void removeCommentListener(CommentListener l) {
        commentListeners.remove(l);
    }

    public void addMessageListener(MessageListener l) {
        messageListeners.addIfAbsent(l);
    }

    public void removeMessageListener(MessageListener l) {
        messageListeners.remove(l);
    }

    /** Capped, in-memory log of comments received on the currently-subscribed chat topic. */
    public List<Comment> commentLog() {
        synchronized (commentLog) {
            return new ArrayList<>(commentLog);
        }
    }

    /** Connects to the broker; subscriptions are (re)made once the connection completes.
     *  No-op if a client already exists for the same uid and session. Uses a
     *  MemoryPersistence so no offline backlog is queued. */
    public synchronized void connect(String uid, String sessionId) {
        if (client != null && uid.equals(myUid) && sessionId.equals(mySessionId)) return;
        disconnect();
        myUid = uid;
        mySessionId = sessionId;
        try {
            client = new MqttAsyncClient(Config.MQTT_URI, "meghavani-" + uid + "-" + sessionId, new MemoryPersistence());
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    Log.i(TAG, "MQTT connected (reconnect=" + reconnect + ")");
                    resubscribe();
                    // Last-connect-wins: announce our sessionId on the retained, per-uid
                    // session topic so any OTHER logged-in device of this uid sees
                    // it and kicks its own sessions (see onSessionTakenOver).
                    claimSession();
                    for (Listener l : listeners) l.onConnected(reconnect);
                }

                @Override public void connectionLost(Throwable cause) {
                    Log.w(TAG, "MQTT connection lost", cause);
                }

                @Override public void messageArrived(String topic, MqttMessage message) {
                    handleMessage(topic, message.getPayload());
                }

                @Override public void deliveryComplete(IMqttDeliveryToken token) { }
            });
            MqttConnectOptions opts = new MqttConnectOptions();
            opts.setAutomaticReconnect(true);
            opts.setCleanSession(true);
            opts.setKeepAliveInterval(30);
            // Empty retained will on our own call topic: if we drop without a clean
            // stop, the broker clears our call state for peers.
            opts.setWill(Config.topicFor(uid), new byte[0], 1, true);
            MqttAsyncClient c = client;
            // Automatic reconnect only follows a connection once made: after a failed first
            // connect the client is dropped, so that the next connect() call tries again.
            c.connect(opts, null, new IMqttActionListener() {
                @Override public void onSuccess(IMqttToken token) { }
                @Override public void onFailure(IMqttToken token, Throwable e) {
                    synchronized (MqttManager.this) { if (client == c) client = null; }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "MQTT connect failed", e);
        }
    }

    public boolean isConnected() {
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    /** Disconnects and drops all follow subscriptions. */
    public synchronized void disconnect() {
        if (client != null) {
            try {
                client.disconnect();
            } catch (Exception ignored) {
            }
            try {
                client.close();
            } catch (Exception ignored) {
            }
            client = null;
        }
        myUid = null;
        mySessionId = null;
        followedUids.clear();
        commentTopic = null;
        commentLog.clear();
    }

    /** Retained last-connect-wins claim: "the newest login of uid X is session S".
     *  Publishes on connect; other devices of the same uid see a different sessionId
     *  in their own subscription to this topic (see handleMessage) and kick their
     *  own sessions. Carries only a sessionId and a timestamp. */
    private void claimSession() {
        MqttAsyncClient c = client;
        String uid = myUid;
        String sessionId = mySessionId;
        if (c == null || uid == null || sessionId == null) return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("sessionId", sessionId);
            claimedAt = System.currentTimeMillis();
            msg.put("ts", claimedAt);
            MqttMessage mqtt = new MqttMessage(msg.toString().getBytes());
            mqtt.setQos(1);
            mqtt.setRetained(true);
            c.publish(Config.sessionTopicFor(uid), mqtt);
        } catch (Exception e) {
            Log.w(TAG, "session claim publish failed", e);
        }
    }

    /** Starts receiving comments for a specific uid's current comment session. */
    public void subscribeComments(String uid) {
        commentTopic = Config.commentTopicFor(uid);
        commentLog.clear();
        MqttAsyncClient c = client;
        if (c != null && c.isConnected()) {
            try {
                c.subscribe(commentTopic, 1);
            } catch (Exception e) {
                Log.e(TAG, "comment subscribe failed", e);
            }
        }
    }

    /** Stops receiving comments and clears the in-memory log. */
    public void unsubscribeComments() {
        String topic = commentTopic;
        commentTopic = null;
        commentLog.clear();
        MqttAsyncClient c = client;
        if (topic != null && c != null && c.isConnected()) {
            try {
                c.unsubscribe(topic);
            } catch (Exception e) {
                Log.e(TAG, "comment unsubscribe failed", e);
            }
        }
    }

    /** Publishes a comment only if MQTT is currently connected to the broker.
     *  Throws rather than silently dropping, so the caller can react. */
    public void publishComment(String uid, Comment comment) throws Exception {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            throw new IllegalStateException("MQTT not connected");
        }
        MqttMessage msg = new MqttMessage(comment.toJson().getBytes());
        msg.setQos(1);
        // Not retained: late joiners start from an empty log.
        c.publish(Config.commentTopicFor(uid), msg);
    }

    /** Publishes a 1-to-1 chat message to the recipient's inbox topic, QoS 1, non-retained. */
    public void publishMessage(ChatMessage message) throws Exception {
        publishJson(Config.inboxTopicFor(message.toUid), message.toJson());
    }

    /** Publishes a receipt batch to {@code toUid}'s inbox. Fire-and-forget:
     *  swallows exceptions rather than throwing. */
    public void publishReceipt(String toUid, String kind, List<String> ids) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "receipt");
            o.put("kind", kind);
            o.put("from", myUid);
            o.put("ids", new JSONArray(ids));
            publishJson(Config.inboxTopicFor(toUid), o.toString());
        } catch (Exception e) {
            Log.w(TAG, "receipt publish failed", e);
        }
    }

    /** Shared publish path for both messages and receipts (both ride the same inbox topic). */
    private void publishJson(String topic, String json) throws Exception {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            throw new IllegalStateException("MQTT not connected");
        }
        MqttMessage msg = new MqttMessage(json.getBytes());
        msg.setQos(1);
        c.publish(topic, msg);
    }

    /** Replaces the followed-uid set and (un)subscribes the call/sched topics for the diff. */
    public void setFollowedUsers(Set<String> uids) {
        Set<String> toAdd = new HashSet<>(uids);
        toAdd.removeAll(followedUids);
        Set<String> toRemove = new HashSet<>(followedUids);
        toRemove.removeAll(uids);

        followedUids.clear();
        followedUids.addAll(uids);

        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) return;
        try {
            for (String uid : toAdd) {
                c.subscribe(Config.topicFor(uid), 1);
                c.subscribe(Config.schedTopicFor(uid), 1);
            }
            for (String uid : toRemove) {
                c.unsubscribe(Config.topicFor(uid));
                c.unsubscribe(Config.schedTopicFor(uid));
            }
        } catch (Exception e) {
            Log.e(TAG, "subscribe update failed", e);
        }
    }

    private void resubscribe() {
        MqttAsyncClient c = client;
        if (c == null) return;
        synchronized (followedUids) {
            for (String uid : followedUids) {
                try {
                    c.subscribe(Config.topicFor(uid), 1);
                    c.subscribe(Config.schedTopicFor(uid), 1);
                } catch (Exception e) {
                    Log.e(TAG, "resubscribe failed", e);
                }
            }
        }
        String commentTopic = this.commentTopic;
        if (commentTopic != null) {
            try {
                c.subscribe(commentTopic, 1);
            } catch (Exception e) {
                Log.e(TAG, "comment resubscribe failed", e);
            }
        }
        // Re-assert inbox + session-takeover subscriptions on every (re)connect,
        // like the follow/comment subscriptions above.
        String myUid = this.myUid;
        if (myUid != null) {
            try { c.subscribe(Config.inboxTopicFor(myUid), 1); } catch (Exception e) {
                Log.e(TAG, "inbox subscribe failed", e);
            }
            try { c.subscribe(Config.sessionTopicFor(myUid), 1); } catch (Exception e) {
                Log.e(TAG, "session subscribe failed", e);
            }
        }
    }

    /** Retained "my schedule changed" hint — lets anyone following this uid refetch
     *  the schedule live. */
    public void publishScheduleBump() {
        MqttAsyncClient c = client;
        String uid = myUid;
        if (c == null || uid == null || !c.isConnected()) return;
        try {
            String json = "{\"ts\":" + System.currentTimeMillis() + "}";
            MqttMessage msg = new MqttMessage(json.getBytes());
            msg.setQos(1);
            msg.setRetained(true);
            c.publish(Config.schedTopicFor(uid), msg);
        } catch (Exception e) {
            Log.w(TAG, "schedule bump publish failed", e);
        }
    }

    /** Publishes signal on this uid's own retained call topic. */
    public void publishCallStart(CallSignal signal) throws Exception {
        publish(signal.toJson().getBytes());
    }

    /** Clears this uid's retained call topic. */
    public void publishCallEnd() throws Exception {
        publish(new byte[0]);
    }

    private void publish(byte[] payload) throws Exception {
        MqttAsyncClient c = client;
        String uid = myUid;
        if (c == null || uid == null) {
            throw new IllegalStateException("MQTT not connected");
        }
        MqttMessage msg = new MqttMessage(payload);
        msg.setQos(1);
        msg.setRetained(true);
        c.publish(Config.topicFor(uid), msg);
    }

    private void handleMessage(String topic, byte[] payload) {
        // 1-to-1 chat message on our own direct-message topic — see publishMessage().
        if (topic.startsWith(Config.MSG_TOPIC_PREFIX)) {
            if (payload == null || payload.length == 0) return;
            try {
                String json = new String(payload);
                JSONObject o = new JSONObject(json);
                // Reserved "type":"receipt" envelope: shares this topic with real messages.
                if ("receipt".equals(o.optString("type"))) {
                    String kind = o.optString("kind");
                    String fromUid = o.optString("from");
                    List<String> ids = new ArrayList<>();
                    JSONArray arr = o.optJSONArray("ids");
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) ids.add(arr.optString(i));
                    }
                    for (MessageListener l : messageListeners) l.onReceipt(kind, fromUid, ids);
                    return;
                }
                ChatMessage msg = ChatMessage.fromJson(json);
                for (MessageListener l : messageListeners) l.onMessage(msg);
            } catch (Exception e) {
                Log.w(TAG, "Bad direct message on " + topic, e);
            }
            return;
        }
        // Public chat comment on the currently-subscribed comment topic — see subscribeComments().
        // No "ignore my own" filter: own comments are shown when echoed back.
        if (topic.startsWith(Config.COMMENT_TOPIC_PREFIX)) {
            if (payload == null || payload.length == 0) return;
            try {
                Comment c = Comment.fromJson(new String(payload));
                commentLog.add(c);
                synchronized (commentLog) {
                    while (commentLog.size() > COMMENT_LOG_MAX) commentLog.remove(0);
                }
                for (CommentListener l : commentListeners) l.onComment(c);
            } catch (Exception e) {
                Log.w(TAG, "Bad comment on " + topic, e);
            }
            return;
        }
        // Retained "this uid's schedule changed" hint, no payload content needed.
        if (topic.startsWith(Config.SCHED_TOPIC_PREFIX)) {
            if (payload == null || payload.length == 0) return;
            String fromUid = topic.substring(Config.SCHED_TOPIC_PREFIX.length());
            if (fromUid.equals(myUid)) return; // ignore our own echo
            for (Listener l : listeners) l.onScheduleBump(fromUid);
            return;
        }
        // Retained last-connect-wins claim (see claimSession()); only our own uid's
        // claim is acted on.
        if (topic.startsWith(Config.SESSION_TOPIC_PREFIX)) {
            if (payload == null || payload.length == 0) return;
            String claimedUid = topic.substring(Config.SESSION_TOPIC_PREFIX.length());
            if (!claimedUid.equals(myUid)) return;
            try {
                JSONObject o = new JSONObject(new String(payload));
                String claimedSessionId = o.optString("sessionId", "");
                // A claim older than ours is the retained one of an earlier login (such as this
                // device's previous session), which our own claim replaces: it kicks nobody.
                if (!claimedSessionId.isEmpty() && !claimedSessionId.equals(mySessionId)
                        && o.optLong("ts") >= claimedAt) {
                    for (Listener l : listeners) l.onSessionTakenOver();
                }
            } catch (Exception e) {
                Log.w(TAG, "Bad session claim on " + topic, e);
            }
            return;
        }
        if (!topic.startsWith(Config.TOPIC_PREFIX)) return;
        String fromUid = topic.substring(Config.TOPIC_PREFIX.length());
        if (fromUid.equals(myUid)) return; // ignore our own publications echoed back
        if (payload == null || payload.length == 0) {
            for (Listener l : listeners) l.onCallEnd(fromUid);
        } else {
            try {
                CallSignal signal = CallSignal.fromJson(new String(payload));
                for (Listener l : listeners) l.onCallStart(signal);
            } catch (Exception e) {
                Log.w(TAG, "Bad call signal on " + topic, e);
            }
        }
    }
}
