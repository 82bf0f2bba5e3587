/*
 * Stands in for the server's account endpoints: profile, the user's orders and discussions, the
 * wallet (balance history and total) with its top-up and withdraw orders.
 * Tables: balances {unique_id, username, description, value (signed), creation_date,
 * order_unique_id|null}; discussions {view_uid, username, item_view_uid, type, photo, name,
 * comment, creation_date}; top-ups and withdrawals are also orders (shared orders table).
 * The partner (seller) area: partners {username, app_view_uid (the partner's own app),
 * partner_order, discount_flag}; its products are the items of its app, in its app's list
 * components, under submenus {view_uid, component_view_uid, title}; its sales are the orders of its
 * app; discounts {unique_id, app_view_uid, code} answer REST-style (bearer token; success, data,
 * message).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountRoutes {
    static void register(AppServer server) {
        Store store = server.store;
        registerPartner(server);

        server.route("/api/account/view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            return Store.ok().put("profile", profile(store, user, req.param("app_uid")));
        });

        server.route("/api/account/orders", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            return Store.ok().put("order", newestFirst(store.rows("orders", "username", user.getString("username"))));
        });

        server.route("/api/account/discussion", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            return Store.ok().put("discussion", newestFirst(store.rows("discussions", "username", user.getString("username"))));
        });

        server.route("/api/account/balance", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject profile = profile(store, user, req.param("app_uid"));
            JSONArray balance = newestFirst(store.rows("balances", "username", user.getString("username")));
            for (int i = 0; i < balance.length(); i++) balance.getJSONObject(i).put("currency", profile.opt("currency"));
            return Store.ok().put("balance", balance).put("profile", profile);
        });

        server.route("/api/order/checkout_topup", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            int value = req.intParam("value", 0);
            if (value <= 0) return Store.error("The amount must be above zero.");
            JSONObject order = walletOrder(store, user, req.param("app_uid"), value, "Top-up", 1);
            return Store.ok().put("order_unique_id", order.getString("unique_id"));
        });

        server.route("/api/order/checkout_withdraw", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            int value = req.intParam("value", 0);
            String note = req.param("note");
            if (value <= 0) return Store.error("The amount must be above zero.");
            if (note == null || note.isEmpty()) return Store.error("A note is needed.");
            if (value > total(store, user.getString("username"))) return Store.error("Your balance is not enough.");
            JSONObject order = walletOrder(store, user, req.param("app_uid"), -value, "Withdrawal", 0);
            order.put("note", note);
            return Store.ok().put("order_unique_id", order.getString("unique_id"));
        });
    }

    private static void registerPartner(AppServer server) {
        Store store = server.store;

        server.route("/api/account/partner_view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject partner = store.find("partners", "username", user.getString("username"));
            return partner == null ? Store.ok() : Store.ok().put("account", new JSONObject()
                    .put("partner_order", partner.optInt("partner_order")).put("discount_flag", partner.optInt("discount_flag")));
        });

        server.route("/api/account/partner_update_order", req -> {
            JSONObject partner = partner(store, req.user());
            if (partner == null) return Store.error(NOT_PARTNER);
            int order = "1".equals(req.param("partner_order")) ? 1 : 0;
            partner.put("partner_order", order);
            return Store.ok().put("message", order == 1 ? "Your shop now takes orders." : "Your shop no longer takes orders.");
        });

        server.route("/api/partner/component_product", req -> {
            JSONObject partner = partner(store, req.user());
            if (partner == null) return Store.error(NOT_PARTNER);
            JSONArray out = new JSONArray();
            JSONArray components = store.find("apps", "view_uid", partner.getString("app_view_uid")).getJSONArray("components");
            for (int i = 0; i < components.length(); i++) {
                if (components.getJSONObject(i).optInt("category") == 1) out.put(components.getJSONObject(i));
            }
            return Store.ok().put("component", out);
        });

        server.route("/api/partner/product", req -> {
            JSONObject partner = partner(store, req.user());
            if (partner == null) return Store.error(NOT_PARTNER);
            return Store.ok().put("product", new JSONArray(store.rows("items", "app_view_uid", partner.getString("app_view_uid"))));
        });

        server.route("/api/partner/sales", req -> {
            JSONObject partner = partner(store, req.user());
            if (partner == null) return Store.error(NOT_PARTNER);
            return Store.ok().put("order", newestFirst(store.rows("orders", "app_view_uid", partner.getString("app_view_uid"))));
        });

        server.route("/api/my/list_submenu", req -> {
            if (partner(store, req.user()) == null) return Store.error(NOT_PARTNER);
            return Store.ok().put("submenu", new JSONArray(store.rows("submenus", "component_view_uid", req.param("component_view_uid"))));
        });

        server.route("/api/my/list_view", req -> {
            JSONObject item = ownItem(store, req);
            if (item == null) return Store.error("Product not found.");
            JSONObject out = new JSONObject(item.toString());
            JSONObject component = component(store, item.getString("app_view_uid"), item.optString("component_view_uid"));
            out.put("component_name", component == null ? null : component.getString("name"));
            JSONObject parent = store.find("submenus", "view_uid", item.opt("parent_view_uid"));
            out.put("parent_name", parent == null ? null : parent.getString("title"));
            // the keys Item's FROM_UPDATE_MY_LIST reads without a default
            for (String key : new String[]{"purchasable", "type", "working_hour", "by_appointment", "set_origin_flag", "set_expedition_flag",
                    "set_destination_flag", "price_custom", "add_service", "use_variant", "hide_image_flag"}) {
                if (!out.has(key)) out.put(key, key.equals("purchasable") ? 1 : 0);
            }
            for (String key : new String[]{"image", "image2", "image3", "image4", "image5"}) {
                if (!out.has(key)) out.put(key, "");
            }
            if (!out.has("list_product_variant")) out.put("list_product_variant", new JSONArray());
            out.put("list_children", new JSONArray(store.rows("items", "parent_view_uid", item.getString("view_uid"))));
            return Store.ok().put("item", out);
        });

        server.route("/api/my/list_create", req -> {
            JSONObject partner = partner(store, req.user());
            if (partner == null) return Store.error(NOT_PARTNER);
            JSONObject app = store.find("apps", "view_uid", partner.getString("app_view_uid"));
            JSONObject item = new JSONObject().put("view_uid", store.nextId("acc-pn")).put("app_view_uid", app.getString("view_uid"))
                    .put("image", "product.png").put("currency", app.optString("currency", null)).put("purchasable", 1).put("type", 0)
                    .put("use_quantity", 1).put("list_product_variant", new JSONArray());
            JSONObject error = saveItem(store, req, item);
            if (error != null) return error;
            store.table("items").put(item);
            return Store.ok().put("view_uid", item.getString("view_uid"));
        });

        server.route("/api/my/list_update", req -> {
            JSONObject item = ownItem(store, req);
            if (item == null) return Store.error("Product not found.");
            JSONObject error = saveItem(store, req, item);
            return error != null ? error : Store.ok();
        });

        server.route("/api/my/list_product_variant_update", req -> {
            JSONObject item = ownItem(store, req);
            JSONArray variants = item == null ? null : item.optJSONArray("list_product_variant");
            for (int i = 0; variants != null && i < variants.length(); i++) {
                JSONObject variant = variants.getJSONObject(i);
                if (variant.getString("view_uid").equals(req.param("variant_view_uid"))) {
                    if (req.param("name") == null || req.param("name").isEmpty()) return Store.error("The variant needs a name.");
                    variant.put("name", req.param("name")).put("price", req.intParam("price", 0)).put("quantity", req.intParam("quantity", 0));
                    return Store.ok();
                }
            }
            return Store.error("Variant not found.");
        });

        server.route("/api/partner/discounts", req -> {
            JSONObject partner = bearerPartner(store, req);
            if (partner == null) return refused(req);
            if (req.method.equals("GET")) {
                return new JSONObject().put("success", true).put("data", new JSONArray(store.rows("discounts", "app_view_uid", partner.getString("app_view_uid"))));
            }
            JSONObject discount = new JSONObject().put("unique_id", store.nextId("acc-dn")).put("app_view_uid", partner.getString("app_view_uid"));
            JSONObject error = saveDiscount(store, req, discount);
            if (error != null) return error;
            store.table("discounts").put(discount);
            return new JSONObject().put("success", true).put("data", discount);
        });

        server.route("/api/partner/discount", req -> {
            JSONObject partner = bearerPartner(store, req);
            if (partner == null) return refused(req);
            JSONObject discount = store.find("discounts", "unique_id", req.param("unique_id"));
            if (discount == null || !partner.getString("app_view_uid").equals(discount.getString("app_view_uid"))) {
                return new JSONObject().put("success", false).put("message", "Discount not found.");
            }
            JSONObject error = req.method.equals("GET") ? null : saveDiscount(store, req, discount);
            return error != null ? error : new JSONObject().put("success", true).put("data", discount);
        });
    }

    static final String NOT_PARTNER = "Only partners can do this.";

    /** The user's partner record, or null (no user, or not a partner). */
    private static JSONObject partner(Store store, JSONObject user) throws JSONException {
        return user == null ? null : store.find("partners", "username", user.getString("username"));
    }

    private static JSONObject bearerPartner(Store store, Req req) throws JSONException {
        return partner(store, req.bearerUser());
    }

    /** A refused bearer token or a user who is no partner: the REST-style answer with the message. */
    private static JSONObject refused(Req req) throws JSONException {
        return new JSONObject().put("success", false).put("message", req.bearerUser() == null ? "Unauthenticated." : NOT_PARTNER);
    }

    private static JSONObject saveDiscount(Store store, Req req, JSONObject discount) throws JSONException {
        String code = req.param("code") == null ? "" : req.param("code").trim().toUpperCase(Locale.US);
        if (code.isEmpty()) return new JSONObject().put("success", false).put("message", "The code is required.");
        JSONObject same = store.find("discounts", "code", code);
        if (same != null && same != discount) return new JSONObject().put("success", false).put("message", "The code " + code + " is already used.");
        discount.put("code", code);
        return null;
    }

    /** The item of the request's view_uid when it belongs to the user's partner app, or null. */
    private static JSONObject ownItem(Store store, Req req) throws JSONException {
        JSONObject partner = partner(store, req.user());
        JSONObject item = store.find("items", "view_uid", req.param("view_uid"));
        return partner == null || item == null || !partner.getString("app_view_uid").equals(item.optString("app_view_uid")) ? null : item;
    }

    private static JSONObject component(Store store, String appUid, String componentUid) throws JSONException {
        JSONObject app = store.find("apps", "view_uid", appUid);
        JSONArray components = app == null ? new JSONArray() : app.getJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            if (components.getJSONObject(i).getString("view_uid").equals(componentUid)) return components.getJSONObject(i);
        }
        return null;
    }

    /** Writes the form's fields into the item; an error answer when they don't hold. */
    private static JSONObject saveItem(Store store, Req req, JSONObject item) throws JSONException {
        String title = req.param("title");
        if (Req.blank(title)) return Store.error("The title is required.");
        if (component(store, item.getString("app_view_uid"), req.param("component_view_uid")) == null) return Store.error("Choose a component.");
        JSONObject parent = store.find("submenus", "view_uid", req.param("parent_view_uid"));
        if (parent != null && !parent.getString("component_view_uid").equals(req.param("component_view_uid"))) {
            return Store.error("The submenu is not in that component.");
        }
        item.put("title", title.trim()).put("content", req.param("content")).put("component_view_uid", req.param("component_view_uid"))
                .put("parent_view_uid", parent == null ? JSONObject.NULL : parent.getString("view_uid"))
                .put("price", req.intParam("price", 0)).put("quantity", req.intParam("quantity", 0)).put("weight", req.intParam("weight", 0));
        return null;
    }

    /** A copy of the records, sorted by creation_date, newest first. */
    static JSONArray newestFirst(List<JSONObject> rows) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject row : rows) list.add(new JSONObject(row.toString()));
        list.sort((a, b) -> b.optString("creation_date").compareTo(a.optString("creation_date")));
        return new JSONArray(list);
    }

    private static JSONObject profile(Store store, JSONObject user, String appUid) throws JSONException {
        JSONObject app = store.find("apps", "view_uid", appUid);
        return new JSONObject().put("name", user.getString("name")).put("username", user.getString("username"))
                .put("app_name", app == null ? null : app.getString("name"))
                .put("currency", app == null ? null : app.optString("currency", null))
                .put("balance_total", total(store, user.getString("username")));
    }

    /**
     * The balance: the sum of the user's entries, leaving out those whose order still waits for
     * payment (1) or was cancelled (5).
     */
    static long total(Store store, String username) {
        long total = 0;
        for (JSONObject row : store.rows("balances", "username", username)) {
            JSONObject order = store.find("orders", "unique_id", row.opt("order_unique_id"));
            int status = order == null ? 4 : order.optInt("status");
            if (status != 1 && status != 5) total += row.optLong("value");
        }
        return total;
    }

    /** A top-up (value > 0) or withdrawal order of the app, with its balance entry. */
    private static JSONObject walletOrder(Store store, JSONObject user, String appUid, long value, String title, int status) throws JSONException {
        JSONObject app = store.find("apps", "view_uid", appUid);
        String currency = app == null ? null : app.optString("currency", null);
        String id = store.nextId("acc-wo");
        String orderNo = "W" + id.substring(6);
        JSONObject order = new JSONObject().put("unique_id", id).put("order_no", orderNo)
                .put("username", user.getString("username")).put("app_view_uid", appUid)
                .put("supplier_icon", app == null ? null : app.optString("icon", null)).put("creation_date", Store.now())
                .put("currency", currency).put("total_price", Math.abs(value)).put("customer_name", user.getString("name"))
                .put("status", status).put("driver_flag", 0).put("driver_username", JSONObject.NULL)
                .put("lines", new JSONArray().put(new JSONObject().put("type", "wallet").put("view_uid", id).put("title", title)
                        .put("image", JSONObject.NULL).put("currency", currency).put("price", Math.abs(value)).put("qty", 1)));
        if (status == 1) CartRoutes.awaitTransfer(order, store.find("payment_types", "transfer", 1), new Date());
        store.table("orders").put(order);
        store.table("balances").put(new JSONObject().put("unique_id", store.nextId("acc-wb")).put("username", user.getString("username"))
                .put("description", title + " " + orderNo).put("value", value).put("creation_date", Store.now()).put("order_unique_id", id));
        return order;
    }
}
