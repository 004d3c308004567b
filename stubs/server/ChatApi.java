/*
 * STAND-IN part of the PHP backend: one-to-one messages (send, send_all, history, ack, chats).
 * Message ids are increasing numbers (as text), so history's since_id is "the messages after this one".
 * The app itself carries messages live over MQTT; this keeps them, their delivered / read state and the chat list.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatApi {

    private static final class Msg {
        final long id;
        final String from, to, body;
        final long ts;
        boolean delivered, read;
        Msg(long id, String from, String to, String body, long ts) {
            this.id = id; this.from = from; this.to = to; this.body = body; this.ts = ts;
        }
    }

    private static final List<Msg> MESSAGES = new ArrayList<>();
    private static long lastId;

    static void register() {
        ApiServer.api("send", r -> {
            String me = r.requireUid();
            Users.User to = Users.byId(r.need("to"));
            if (to == null) throw new ApiServer.ApiError(404, "No such user");
            Msg m = add(me, to.id, body(r));
            return json(m).put("message", json(m));
        });
        ApiServer.api("send_all", r -> {
            String me = r.requireUid();
            String body = body(r);
            // Each follower's message as the app reads it, so the sender can publish it to that follower's inbox.
            JSONArray messages = new JSONArray();
            for (String f : Users.followers(me)) messages.put(json(add(me, f, body)));
            return new JSONObject().put("sent", messages.length()).put("messages", messages);
        });
        ApiServer.api("history", r -> {
            String me = r.requireUid();
            String peer = r.need("peer_id");
            long since = 0;
            try { if (r.str("since_id") != null) since = Long.parseLong(r.str("since_id")); }
            catch (NumberFormatException e) { throw new ApiServer.ApiError(400, "Bad since_id"); }
            JSONArray a = new JSONArray();
            for (Msg m : MESSAGES) {
                if (!between(m, me, peer)) continue;
                if (m.id > since) a.put(json(m));
            }
            // Fetching the conversation means it is open on the reader's screen: the peer's messages are read.
            for (Msg m : MESSAGES) if (m.from.equals(peer) && m.to.equals(me)) { m.delivered = true; m.read = true; }
            return new JSONObject().put("messages", a);
        });
        ApiServer.api("ack", r -> {
            String me = r.requireUid();
            JSONArray ids = r.body.optJSONArray("ids");
            if (ids == null) throw new ApiServer.ApiError(400, "Missing ids");
            boolean read = "read".equals(r.str("kind")) || "read".equals(r.str("status"));
            int n = 0;
            for (int i = 0; i < ids.length(); i++) {
                Msg m = find(ids.optString(i));
                if (m == null || !m.to.equals(me)) continue;
                m.delivered = true;
                if (read) m.read = true;
                n++;
            }
            return new JSONObject().put("acked", n);
        });
        ApiServer.api("chats", r -> {
            String me = r.requireUid();
            // peer -> newest message with them; MESSAGES is in id (= time) order.
            Map<String, Msg> last = new LinkedHashMap<>();
            Map<String, Integer> unread = new LinkedHashMap<>();
            for (Msg m : MESSAGES) {
                if (!m.from.equals(me) && !m.to.equals(me)) continue;
                String peer = m.from.equals(me) ? m.to : m.from;
                last.remove(peer);
                last.put(peer, m);
                if (m.to.equals(me) && !m.read) unread.merge(peer, 1, Integer::sum);
            }
            List<String> peers = new ArrayList<>(last.keySet());
            JSONArray a = new JSONArray();
            for (int i = peers.size() - 1; i >= 0; i--) {
                String peer = peers.get(i);
                Users.User u = Users.byId(peer);
                if (u == null) continue;
                Msg m = last.get(peer);
                a.put(new JSONObject()
                        .put("user", Users.json(u, me))
                        .put("last_body", m.body)
                        .put("last_from", m.from)
                        .put("last_id", String.valueOf(m.id))
                        .put("last_ts", m.ts)
                        .put("unread", unread.getOrDefault(peer, 0)));
            }
            return new JSONObject().put("chats", a);
        });
    }

    private static String body(ApiServer.Req r) {
        String b = r.str("body") == null ? "" : r.str("body").trim();
        if (b.isEmpty()) throw new ApiServer.ApiError(400, "Empty message");
        return b;
    }

    private static Msg add(String from, String to, String body) {
        Msg m = new Msg(++lastId, from, to, body, ApiServer.now());
        MESSAGES.add(m);
        return m;
    }

    private static Msg find(String id) {
        try {
            long n = Long.parseLong(id);
            for (Msg m : MESSAGES) if (m.id == n) return m;
        } catch (NumberFormatException ignored) { }
        return null;
    }

    private static boolean between(Msg m, String a, String b) {
        return (m.from.equals(a) && m.to.equals(b)) || (m.from.equals(b) && m.to.equals(a));
    }

    /** The app's API message (ChatMessage.fromApiJson). */
    private static JSONObject json(Msg m) {
        Users.User f = Users.byId(m.from);
        return new JSONObject()
                .put("id", String.valueOf(m.id))
                .put("from", m.from)
                .put("from_name", f == null ? "" : f.name)
                .put("from_username", f == null ? "" : f.username)
                .put("to", m.to)
                .put("body", m.body)
                .put("ts", m.ts)
                .put("delivered", m.delivered)
                .put("read", m.read);
    }

    private ChatApi() {}
}
