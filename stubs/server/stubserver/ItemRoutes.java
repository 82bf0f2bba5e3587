/*
 * Stands in for the server's item page endpoints: an item with its likes, reviews and
 * discussions; liking; adding it (or its variants) to the cart; the discussions, each with its
 * answers; all reviews. Tables: items, likes, reviews, discussions, answers, carts.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ItemRoutes {
    private static final String NOT_FOUND = "Item not found.";
    /** Keys Item's FROM_ITEM_VIEW source needs present, with their value when a record lacks them. */
    private static final Object[] REQUIRED = {"content", "", "purchasable", 0, "type", 0, "image", JSONObject.NULL, "image2", JSONObject.NULL,
            "image3", JSONObject.NULL, "image4", JSONObject.NULL, "image5", JSONObject.NULL, "working_hour", 0,
            "by_appointment", 0, "set_origin_flag", 0, "set_destination_flag", 0, "price_custom", 0, "add_service", 0,
            "hide_image_flag", 0};

    static void register(AppServer server) {
        Store store = server.store;

        server.route("/api/item/view", req -> {
            JSONObject record = store.find("items", "view_uid", req.param("view_uid"));
            if (record == null) return Store.error(NOT_FOUND);
            record.put("seen", record.optInt("seen") + 1);
            JSONObject item = new JSONObject(record.toString());
            for (int i = 0; i < REQUIRED.length; i += 2) {
                if (!item.has((String) REQUIRED[i])) item.put((String) REQUIRED[i], REQUIRED[i + 1]);
            }
            if (item.optInt("type") == 4 && !item.has("list_children")) item.put("list_children", new JSONArray());
            String uid = item.getString("view_uid");
            JSONObject user = req.user();
            item.put("flag_like", user != null && like(store, user, uid) != null ? 1 : 0);
            item.put("num_like", store.rows("likes", "item_view_uid", uid).size());
            item.put("discussion_count", store.rows("discussions", "item_view_uid", uid).size());
            List<JSONObject> reviews = store.rows("reviews", "item_view_uid", uid);
            int sum = 0;
            for (JSONObject review : reviews) sum += review.optInt("rating");
            item.put("reviews", new JSONArray(reviews));
            item.put("review_count", reviews.size());
            item.put("review_rating", reviews.isEmpty() ? 0 : Math.round((float) sum / reviews.size()));
            JSONObject app = store.find("apps", "view_uid", item.optString("app_view_uid", null));
            if (app != null && !item.has("app_name")) item.put("app_name", app.optString("name")).put("app_icon", app.opt("icon"));
            return Store.ok().put("item", item);
        });

        server.route("/api/item/like", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            String uid = req.param("view_uid");
            if (store.find("items", "view_uid", uid) == null) return Store.error(NOT_FOUND);
            JSONObject like = like(store, user, uid);
            boolean flag = "1".equals(req.param("flag_like"));
            if (flag && like == null)
                store.table("likes").put(new JSONObject().put("username", user.getString("username")).put("item_view_uid", uid));
            else if (!flag && like != null)
                store.remove("likes", like);
            return Store.ok().put("flag_like", flag ? 1 : 0).put("num_like", store.rows("likes", "item_view_uid", uid).size());
        });

        server.route("/api/item/add_cart", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject item = store.find("items", "view_uid", req.param("view_uid"));
            if (item == null) return Store.error(NOT_FOUND);
            if (item.optInt("purchasable") != 1) return Store.error("This item can't be bought.");
            if (item.optInt("use_variant") == 1) return Store.error("Choose a variant first.");
            JSONObject line = cartLine(store, user, item, null);
            int qty = (line == null ? 0 : line.getInt("qty")) + 1;
            if (item.optInt("use_quantity") == 1 && qty > item.optInt("quantity"))
                return Store.error("Only " + item.optInt("quantity") + " left in stock.");
            addLine(store, user, item, null, line, qty);
            return Store.ok().put("qty", qty);
        });

        server.route("/api/item/add_cart_variant", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject item = store.find("items", "view_uid", req.param("view_uid"));
            if (item == null) return Store.error(NOT_FOUND);
            JSONArray chosen;
            try {
                chosen = new JSONArray(req.param("variant"));
            } catch (JSONException | NullPointerException e) {
                return Store.error("Invalid variant.");
            }
            JSONArray variants = item.optJSONArray("list_product_variant");
            List<Object[]> adds = new ArrayList<>();
            for (int i = 0; i < chosen.length(); i++) {
                JSONObject c = chosen.getJSONObject(i);
                int add = c.optInt("qty");
                if (add <= 0) continue;
                JSONObject variant = null;
                for (int j = 0; variants != null && j < variants.length(); j++) {
                    if (variants.getJSONObject(j).getString("view_uid").equals(c.optString("variant_view_uid"))) variant = variants.getJSONObject(j);
                }
                if (variant == null) return Store.error("Invalid variant.");
                JSONObject line = cartLine(store, user, item, variant.getString("view_uid"));
                int qty = (line == null ? 0 : line.getInt("qty")) + add;
                if (item.optInt("use_quantity") == 1 && qty > variant.optInt("quantity"))
                    return Store.error("Only " + variant.optInt("quantity") + " of " + variant.optString("name") + " left in stock.");
                adds.add(new Object[]{variant.getString("view_uid"), line, qty});
            }
            if (adds.isEmpty()) return Store.error("Choose at least one variant.");
            for (Object[] a : adds) addLine(store, user, item, (String) a[0], (JSONObject) a[1], (Integer) a[2]);
            return Store.ok();
        });

        server.route("/api/item/discussion", req -> {
            String uid = req.param("view_uid");
            if (store.find("items", "view_uid", uid) == null) return Store.error(NOT_FOUND);
            List<JSONObject> list = store.rows("discussions", "item_view_uid", uid);
            list.sort((a, b) -> a.optString("creation_date").compareTo(b.optString("creation_date")));
            return Store.ok().put("discussion", new JSONObject().put("discussions", new JSONArray(list)));
        });

        server.route("/api/item/discussion_add", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            String uid = req.param("view_uid");
            if (store.find("items", "view_uid", uid) == null) return Store.error(NOT_FOUND);
            String comment = req.param("comment") == null ? "" : req.param("comment").trim();
            if (comment.isEmpty()) return Store.error("Write your question first.");
            store.table("discussions").put(new JSONObject().put("view_uid", store.nextId("item_d")).put("item_view_uid", uid)
                    .put("type", 0).put("username", user.getString("username")).put("photo", user.getString("username") + ".png")
                    .put("name", user.optString("name")).put("comment", comment).put("creation_date", Store.now()));
            return Store.ok();
        });

        // A discussion (of the item view_uid, when given) with its answers {discussion_view_uid, type, photo, name, comment, creation_date}.
        server.route("/api/item/discussion_view", req -> {
            JSONObject discussion = store.find("discussions", "view_uid", req.param("discussion_view_uid"));
            if (discussion == null || req.param("view_uid") != null && !req.param("view_uid").equals(discussion.optString("item_view_uid")))
                return Store.error("Discussion not found.");
            return Store.ok().put("discussion", discussion).put("answer", new JSONArray(store.rows("answers", "discussion_view_uid", discussion.getString("view_uid"))));
        });

        server.route("/api/item/discussion_answer", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject discussion = store.find("discussions", "view_uid", req.param("discussion_view_uid"));
            if (discussion == null) return Store.error("Discussion not found.");
            if (Req.blank(req.param("comment"))) return Store.error("Write your answer first.");
            store.table("answers").put(new JSONObject().put("discussion_view_uid", discussion.getString("view_uid")).put("type", 0)
                    .put("photo", user.getString("username") + ".png").put("name", user.optString("name"))
                    .put("comment", req.param("comment").trim()).put("creation_date", Store.now()));
            return Store.ok();
        });

        server.route("/api/item/review", req -> {
            String uid = req.param("view_uid");
            if (store.find("items", "view_uid", uid) == null) return Store.error(NOT_FOUND);
            return Store.ok().put("review", new JSONArray(store.rows("reviews", "item_view_uid", uid)));
        });
    }

    private static JSONObject like(Store store, JSONObject user, String uid) {
        for (JSONObject row : store.rows("likes", "item_view_uid", uid)) {
            if (user.optString("username").equals(row.optString("username"))) return row;
        }
        return null;
    }

    /** The user's cart line of that item and variant (null: none), or null. */
    static JSONObject cartLine(Store store, JSONObject user, JSONObject item, String variant) throws JSONException {
        for (JSONObject row : store.rows("carts", "username", user.optString("username"))) {
            if (item.getString("view_uid").equals(row.optString("item_view_uid"))
                    && String.valueOf(variant).equals(String.valueOf(row.isNull("variant_view_uid") ? null : row.optString("variant_view_uid"))))
                return row;
        }
        return null;
    }

    static void addLine(Store store, JSONObject user, JSONObject item, String variant, JSONObject line, int qty) throws JSONException {
        if (line != null) {
            line.put("qty", qty);
            return;
        }
        store.table("carts").put(new JSONObject().put("unique_id", store.nextId("item_cart")).put("username", user.getString("username"))
                .put("item_view_uid", item.getString("view_uid")).put("variant_view_uid", variant == null ? JSONObject.NULL : variant)
                .put("qty", qty).put("checked", 1));
    }
}
