/*
 * Stand-in for the app's server: its messages between two ends, and a partner's conversations.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages between two ends, an end being a type and a view uid: 0 a partner (its username), 1 an
 * app (a shop, run by the partners whose app it is), 2 a user (its username). Table messages
 * {from_type, from_view_uid, to_type, to_view_uid, message, creation_date}, oldest first.
 */
final class MessageRoutes {
    static void register(AppServer server) {
        Store store = server.store;

        server.route("/api/message/conversation", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            String[] ends = ends(req, user);
            if (!holds(store, user, ends[0], ends[1])) return Store.error(NOT_YOURS);
            JSONArray messages = new JSONArray();
            JSONArray rows = store.table("messages");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (is(row, "from", ends[0], ends[1]) && is(row, "to", ends[2], ends[3])
                        || is(row, "from", ends[2], ends[3]) && is(row, "to", ends[0], ends[1]))
                    messages.put(shown(store, row, row.optString("from_type"), row.optString("from_view_uid")));
            }
            return Store.ok().put("messages", messages);
        });

        server.route("/api/message/send", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            String[] ends = ends(req, user);
            if (!holds(store, user, ends[0], ends[1])) return Store.error(NOT_YOURS);
            if (Req.blank(req.param("message"))) return Store.error("Write a message first.");
            store.table("messages").put(new JSONObject().put("from_type", Integer.parseInt(ends[0])).put("from_view_uid", ends[1])
                    .put("to_type", Integer.parseInt(ends[2])).put("to_view_uid", ends[3]).put("message", req.param("message").trim())
                    .put("creation_date", Store.now()));
            return Store.ok();
        });

        // A row per other end of the partner's own ends (0 itself, 1 its apps), newest first.
        server.route("/api/message/header", req -> {
            JSONObject user = req.user();
            if (user == null || store.find("partners", "username", user.getString("username")) == null) {
                return Store.error(AccountRoutes.NOT_PARTNER);
            }
            Map<String, JSONObject> last = new LinkedHashMap<>();
            JSONArray rows = store.table("messages");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                for (String[] side : new String[][]{{"from", "to"}, {"to", "from"}}) {
                    String type = row.optString(side[0] + "_type"), uid = row.optString(side[0] + "_view_uid");
                    if (type.equals("2") || !holds(store, user, type, uid)) continue;
                    String otherType = row.optString(side[1] + "_type"), otherUid = row.optString(side[1] + "_view_uid");
                    String key = type + "|" + uid + "|" + otherType + "|" + otherUid;
                    last.remove(key);
                    last.put(key, shown(store, row, otherType, otherUid).put("from_type", Integer.parseInt(type)).put("from_view_uid", uid)
                            .put("to_type", Integer.parseInt(otherType)).put("to_view_uid", otherUid));
                }
            }
            List<JSONObject> header = new ArrayList<>(last.values());
            Collections.reverse(header);
            return Store.ok().put("header", new JSONArray(header));
        });
    }

    private static final String NOT_YOURS = "This conversation is not yours.";

    /** The request's ends: from type and view uid (the user's username when not given), to type and view uid. */
    private static String[] ends(Req req, JSONObject user) throws JSONException {
        String from = req.param("from_view_uid");
        return new String[]{String.valueOf(req.intParam("from_type", 2)), from == null ? user.getString("username") : from,
                String.valueOf(req.intParam("to_type", 1)), String.valueOf(req.param("to_view_uid"))};
    }

    /** Whether the user is that end: the user or partner by its username, or a partner of the app. */
    private static boolean holds(Store store, JSONObject user, String type, String uid) throws JSONException {
        String username = user.getString("username");
        if (type.equals("1")) return NotifyRoutes.isPartner(store, username, uid);
        return username.equals(uid) && (type.equals("2") || store.find("partners", "username", username) != null);
    }

    private static boolean is(JSONObject row, String side, String type, String uid) {
        return type.equals(row.optString(side + "_type")) && uid.equals(row.optString(side + "_view_uid"));
    }

    /** A copy of the message with the type, name and photo of the end it shows. */
    private static JSONObject shown(Store store, JSONObject row, String type, String uid) throws JSONException {
        JSONObject app = type.equals("1") ? store.find("apps", "view_uid", uid) : null;
        JSONObject user = store.find("users", "username", uid);
        return new JSONObject(row.toString()).put("type", Integer.parseInt(type))
                .put("name", app != null ? app.optString("name") : user != null ? user.optString("name") : uid)
                .put("photo", app != null ? app.opt("icon") : uid + ".png");
    }
}
