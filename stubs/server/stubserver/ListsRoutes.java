/*
 * Stands in for the server's list, login, bulk-cart and search endpoints: the items of a list
 * component, login against the users, adding chosen quantities to the user's cart lines, and a
 * search over the items by text and labels.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListsRoutes {
    static void register(AppServer server) {
        Store store = server.store;

        server.route("/api/component/view", req -> {
            JSONObject component = component(store, req.param("component_uid"));
            if (component == null) return Store.error("Component not found.");
            JSONArray items = new JSONArray();
            // A list row reads the item's stock as max_qty.
            for (JSONObject item : store.rows("items", "component_view_uid", component.getString("view_uid"))) {
                items.put(new JSONObject(item.toString()).put("max_qty", item.optInt("quantity")));
            }
            return Store.ok().put("is_open", component.optInt("is_open", 1)).put("items", items);
        });

        server.route("/api/login", req -> {
            String username = req.param("username");
            String password = req.param("password");
            if (Req.blank(username) || Req.blank(password)) return Store.error("Enter your user name and password.");
            JSONObject user = store.find("users", "username", username.trim());
            if (user == null || !password.equals(user.optString("password"))) return Store.error("Wrong user name or password.");
            String token = store.nextId("tok-" + user.getString("username") + "-");
            if (user.optJSONArray("tokens") == null) user.put("tokens", new JSONArray());
            user.getJSONArray("tokens").put(token);
            return Store.ok().put("token", token).put("bearer_token", user.getString("bearer_token"));
        });

        server.route("/api/item/add_bulk_cart", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONArray cart;
            try {
                cart = new JSONArray(req.param("cart"));
            } catch (JSONException | NullPointerException e) {
                return Store.error("The cart could not be read.");
            }
            if (cart.length() == 0) return Store.error("Choose a quantity first.");
            // Checked whole before any line changes, so a refused cart adds nothing.
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < cart.length(); i++) {
                JSONObject want = cart.getJSONObject(i);
                JSONObject item = store.find("items", "view_uid", want.optString("view_uid"));
                if (item == null || item.optInt("purchasable") != 1) return Store.error("This item can't be bought.");
                if (want.optInt("qty") <= 0) return Store.error("Choose a quantity first.");
                JSONObject line = ItemRoutes.cartLine(store, user, item, null);
                if (item.optInt("use_quantity") == 1 && want.optInt("qty") + (line == null ? 0 : line.optInt("qty")) > item.optInt("quantity")) {
                    return Store.error(String.format(Locale.US, "Only %d of %s left.", item.optInt("quantity"), item.getString("title")));
                }
                items.add(item);
            }
            for (int i = 0; i < cart.length(); i++) {
                JSONObject item = items.get(i);
                JSONObject line = ItemRoutes.cartLine(store, user, item, null);
                ItemRoutes.addLine(store, user, item, null, line, (line == null ? 0 : line.optInt("qty")) + cart.getJSONObject(i).getInt("qty"));
            }
            JSONObject first = items.get(0);
            JSONObject origin = new JSONObject();
            for (String key : new String[]{"app_view_uid", "province", "city", "district", "district_name", "parent_view_uid", "partner_view_uid"}) {
                origin.put(key, first.opt(key));
            }
            return Store.ok().put("item", origin);
        });

        server.route("/api/search", req -> {
            String keyword = req.param("keyword") == null ? "" : req.param("keyword").trim().toLowerCase(Locale.ROOT);
            List<String> wanted = new ArrayList<>();
            for (String name : (req.param("label") == null ? "" : req.param("label")).split(",")) {
                if (!name.trim().isEmpty()) wanted.add(name.trim());
            }
            TreeSet<String> names = new TreeSet<>(wanted);
            JSONArray found = new JSONArray();
            JSONArray all = store.table("items");
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                List<String> labels = new ArrayList<>();
                JSONArray itemLabels = item.optJSONArray("labels");
                for (int j = 0; itemLabels != null && j < itemLabels.length(); j++) labels.add(itemLabels.getString(j));
                names.addAll(labels);
                if (item.optInt("type") == 0 && item.getString("title").toLowerCase(Locale.ROOT).contains(keyword) && labels.containsAll(wanted)) {
                    found.put(item);
                }
            }
            JSONArray labels = new JSONArray();
            for (String name : names) labels.put(new JSONObject().put("name", name).put("status", wanted.contains(name) ? 1 : 0));
            return Store.ok().put("items", found).put("labels", labels);
        });
    }

    /** The component of that view uid in any app, or null. */
    private static JSONObject component(Store store, String uid) throws JSONException {
        JSONArray apps = store.table("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONArray components = apps.getJSONObject(i).optJSONArray("components");
            for (int j = 0; components != null && j < components.length(); j++) {
                if (components.getJSONObject(j).getString("view_uid").equals(uid)) return components.getJSONObject(j);
            }
        }
        return null;
    }
}
