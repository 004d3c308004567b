/*
 * STAND-IN part of the PHP backend: people (search, following, followers, follow).
 * Every reply lists users as {"users":[{id, username, name, bio, email, phone, photo_url, is_following}]}.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

final class PeopleApi {

    private static final int SEARCH_LIMIT = 50;

    static void register() {
        ApiServer.api("search", r -> {
            String me = r.requireUid();
            String q = r.str("q") == null ? "" : r.str("q").trim().toLowerCase(Locale.ROOT);
            if (q.startsWith("@")) q = q.substring(1);
            JSONArray a = new JSONArray();
            for (Users.User u : Users.all()) {
                if (u.id.equals(me)) continue;
                if (!q.isEmpty() && !u.username.toLowerCase(Locale.ROOT).contains(q)
                        && !u.name.toLowerCase(Locale.ROOT).contains(q)
                        && !u.email.toLowerCase(Locale.ROOT).equals(q)) continue;
                a.put(Users.json(u, me));
                if (a.length() >= SEARCH_LIMIT) break;
            }
            return new JSONObject().put("users", a);
        });
        ApiServer.api("following", r -> {
            String me = r.requireUid();
            return new JSONObject().put("users", list(Users.following(me), me));
        });
        ApiServer.api("followers", r -> {
            String me = r.requireUid();
            return new JSONObject().put("users", list(Users.followers(me), me));
        });
        ApiServer.api("follow", r -> {
            String me = r.requireUid();
            Users.User other = Users.byId(r.need("user_id"));
            if (other == null) throw new ApiServer.ApiError(404, "No such user");
            if (other.id.equals(me)) throw new ApiServer.ApiError(400, "You cannot follow yourself");
            String action = r.need("action");
            if (!action.equals("follow") && !action.equals("unfollow"))
                throw new ApiServer.ApiError(400, "Unknown action " + action);
            Users.setFollowing(me, other.id, action.equals("follow"));
            return new JSONObject()
                    .put("following", Users.isFollowing(me, other.id))
                    .put("user", Users.json(other, me));
        });
    }

    private static JSONArray list(Iterable<String> ids, String viewer) {
        JSONArray a = new JSONArray();
        for (String id : ids) {
            Users.User u = Users.byId(id);
            if (u != null) a.put(Users.json(u, viewer));
        }
        return a;
    }

    private PeopleApi() {}
}
