/*
 * Stand-in for the server's cart, address, place, courier, payment, voucher and order endpoints.
 * Tables: carts, items, apps (sellers), addresses, places (type 0 province, 1 city, 2 district),
 * couriers, expedition_rates (price per kg by zone: same city, same province, farther),
 * payment_types, vouchers, orders.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CartRoutes {
    static void register(AppServer server) {
        Store store = server.store;

        server.route("/api/cart/header", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            Map<String, JSONObject> sellers = new LinkedHashMap<>();
            for (JSONObject line : lines(store, user)) {
                JSONObject item = store.find("items", "view_uid", line.getString("item_view_uid"));
                String seller = item.getString("app_view_uid");
                JSONObject group = sellers.get(seller);
                if (group == null) {
                    JSONObject app = store.find("apps", "view_uid", seller);
                    group = place(store, app, new JSONObject())
                            .put("supplier_name", app.optString("name"))
                            .put("supplier_icon", app.opt("icon"))
                            .put("supplier_view_uid", seller)
                            .put("parent_view_uid", app.opt("parent_view_uid"))
                            .put("partner_view_uid", app.opt("partner_view_uid"))
                            .put("items", new JSONArray());
                    sellers.put(seller, group);
                }
                group.getJSONArray("items").put(cartItem(line, item).put("checked", line.optInt("checked")));
            }
            return Store.ok().put("cart", new JSONArray(sellers.values()));
        });

        server.route("/api/cart/checkout", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONArray rows = new JSONArray(req.param("cart"));
            for (int i = 0; i < rows.length(); i++) {
                if (line(store, user, rows.getJSONObject(i).getString("cart_unique_id")) == null) return Store.error("Your cart has changed. Open it again.");
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                line(store, user, row.getString("cart_unique_id")).put("qty", row.getInt("qty")).put("checked", row.getInt("checked"));
            }
            return Store.ok();
        });

        server.route("/api/cart/delete", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject line = line(store, user, req.param("unique_id"));
            if (line == null) return Store.error("This product is no longer in your cart.");
            store.remove("carts", line);
            return Store.ok();
        });

        server.route("/api/cart/view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject app = store.find("apps", "view_uid", req.param("app_view_uid"));
            if (app == null) return Store.error("Seller not found.");
            JSONObject cart = address(store, user);
            if (cart == null) cart = new JSONObject().put("full_name", user.optString("name"));
            JSONArray items = new JSONArray();
            for (JSONObject line : sellerLines(store, user, app)) {
                items.put(cartItem(line, store.find("items", "view_uid", line.getString("item_view_uid"))));
            }
            cart.put("items", items).put("currency", app.optString("currency"))
                    .put("use_expedition", app.optInt("use_expedition")).put("use_dropship", app.optInt("use_dropship"))
                    .put("supplier_view_uid", app.getString("view_uid")).put("discount_flag", app.optInt("discount_flag"));
            return Store.ok().put("cart", cart);
        });

        server.route("/api/cart/view_address", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            return Store.ok().put("address", orNull(address(store, user)));
        });

        server.route("/api/my/address_view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject address = address(store, user);
            return Store.ok().put("user_address", address != null ? address : new JSONObject().put("full_name", user.optString("name")));
        });

        server.route("/api/my/address_update", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            for (String field : new String[]{"full_name", "address", "phone_number"}) {
                if (Req.blank(req.param(field))) return Store.error("Fill in the name, address and phone number.");
            }
            JSONObject district = placeOf(store, 2, req.intParam("district", -1));
            JSONObject city = placeOf(store, 1, req.intParam("city", -1));
            if (city == null || city.getInt("parent") != req.intParam("province", -1)) return Store.error("Choose the city again.");
            if (district == null || district.getInt("parent") != city.getInt("id")) return Store.error("Choose the district again.");
            JSONObject address = store.find("addresses", "username", user.getString("username"));
            if (address == null) {
                address = new JSONObject().put("username", user.getString("username"));
                store.table("addresses").put(address);
            }
            address.put("full_name", req.param("full_name")).put("address", req.param("address")).put("phone_number", req.param("phone_number"))
                    .put("province", city.getInt("parent")).put("city", city.getInt("id")).put("district", district.getInt("id"));
            return Store.ok();
        });

        server.route("/api/place/view", req -> {
            if (req.user() == null) return Store.error(Store.NOT_LOGGED_IN);
            int type = req.intParam("type", 0);
            int parent = req.intParam("parent", -1);
            if (type > 0 && placeOf(store, type - 1, parent) == null) return Store.error(type == 1 ? "Choose the province first." : "Choose the city first.");
            JSONArray list = new JSONArray();
            JSONArray places = store.table("places");
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                if (p.getInt("type") == type && (type == 0 || p.getInt("parent") == parent)) list.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")));
            }
            return Store.ok().put("place", list);
        });

        server.route("/api/expedition/courier", req -> {
            if (req.user() == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONArray list = new JSONArray();
            for (JSONObject c : store.rows("couriers", "app_view_uid", req.param("app_view_uid"))) {
                list.put(new JSONObject().put("expedition_name", c.getString("expedition_name")).put("type", c.getInt("type"))
                        .put("view_uid", c.opt("view_uid")).put("cost", c.opt("cost")));
            }
            return Store.ok().put("expedition", list);
        });

        server.route("/api/expedition/type", req -> {
            if (req.user() == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject courier = courier(store, req.param("courier"));
            if (courier == null || courier.getInt("type") != 0) return Store.error("Courier not found.");
            JSONObject origin = placeOf(store, 2, req.intParam("origin", -1));
            JSONObject destination = placeOf(store, 2, req.intParam("destination", -1));
            if (origin == null || destination == null) return Store.error("Set the delivery address first.");
            int zone = zone(store, origin, destination);
            int kg = Math.max(1, (req.intParam("weight", 0) + 999) / 1000);
            JSONArray costs = new JSONArray();
            for (JSONObject rate : store.rows("expedition_rates", "code", courier.getString("code"))) {
                JSONObject cost = new JSONObject().put("value", rate.getJSONArray("per_kg").getInt(zone) * kg).put("etd", rate.getString("etd"));
                costs.put(new JSONObject().put("service", rate.getString("service")).put("cost", new JSONArray().put(cost)));
            }
            return Store.ok().put("expedition_type", new JSONArray().put(new JSONObject().put("code", courier.getString("code")).put("costs", costs)));
        });

        server.route("/api/cart/payment_type", req -> {
            if (req.user() == null) return Store.error(Store.NOT_LOGGED_IN);
            int expType = req.intParam("expedition_type", 0);
            JSONArray list = new JSONArray();
            JSONArray types = store.table("payment_types");
            for (int i = 0; i < types.length(); i++) {
                JSONObject t = types.getJSONObject(i);
                if (allows(t, expType)) list.put(new JSONObject().put("id", t.getInt("id")).put("title", t.getString("title")).put("detail", t.getString("detail")));
            }
            return Store.ok().put("payment_type", list);
        });

        server.route("/api/cart/check_discount", req -> {
            if (req.user() == null) return Store.error(Store.NOT_LOGGED_IN);
            String error = voucherError(store, req.param("voucher_code"), req.param("app_view_uid"), req.intParam("subtotal", 0));
            if (error != null) return Store.error(error);
            JSONObject voucher = store.find("vouchers", "code", req.param("voucher_code"));
            return Store.ok().put("discount", new JSONObject().put("voucher_code", voucher.getString("code"))
                    .put("voucher_note", voucher.optString("note")).put("voucher_value", voucher.getInt("value")));
        });

        server.route("/api/order/checkout", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONArray rows = new JSONArray(req.param("cart"));
            List<JSONObject> used = new ArrayList<>();
            JSONObject app = null;
            long subtotal = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONObject line = null;
                for (JSONObject l : lines(store, user)) {
                    if (l.optInt("checked") == 1 && !used.contains(l) && l.getString("item_view_uid").equals(row.optString("view_uid"))
                            && String.valueOf(l.opt("variant_view_uid")).equals(String.valueOf(row.opt("variant_view_uid")))) line = l;
                }
                JSONObject item = store.find("items", "view_uid", row.optString("view_uid"));
                // a service or payment point item is bought on its own, without a cart line
                boolean single = item != null && (item.optInt("type") == 1 || item.optInt("type") == 5);
                if (line == null && !single) return Store.error("Your cart has changed. Open it again.");
                if (line != null) used.add(line);
                app = store.find("apps", "view_uid", item.getString("app_view_uid"));
                subtotal += item.getLong("price") * row.getInt("qty");
            }
            if (app == null) return Store.error("There is nothing to order.");
            JSONObject address = address(store, user);
            if (address == null) return Store.error("Set the delivery address first.");
            int expType = req.intParam("exp_type", 0);
            if (app.optInt("use_expedition") == 1 && courier(store, req.param("courier")) == null) return Store.error("Courier not found.");
            JSONObject payment = store.find("payment_types", "id", req.param("payment_type"));
            if (payment == null || !allows(payment, expType)) return Store.error("Choose a payment type.");
            String voucher = req.param("voucher_code");
            if (voucher != null) {
                String error = voucherError(store, voucher, app.getString("view_uid"), subtotal);
                if (error != null) return Store.error(error);
            }
            int status = payment.optInt("transfer") == 1 ? 1 : app.optInt("auto_accept") == 1 ? 2 : 0;
            JSONArray lines = new JSONArray();
            for (int i = 0; i < rows.length(); i++) lines.put(rows.getJSONObject(i));
            String id = store.nextId("cart-o");
            Date now = new Date();
            JSONObject order = new JSONObject().put("unique_id", id).put("order_no", "ORD-" + id.substring(6))
                    .put("username", user.getString("username")).put("app_view_uid", app.getString("view_uid"))
                    .put("supplier_icon", app.opt("icon")).put("creation_date", Store.time(now))
                    .put("currency", app.optString("currency")).put("total_price", Long.parseLong(req.param("total")))
                    .put("customer_name", address.optString("full_name")).put("status", status)
                    .put("driver_flag", expType == 1 ? 1 : 0).put("driver_username", JSONObject.NULL).put("lines", lines)
                    .put("payment_type", payment.getInt("id")).put("courier", orNull(req.param("courier")))
                    .put("expedition_type", orNull(req.param("expedition_type"))).put("exp_type", expType)
                    .put("note", orNull(req.param("note"))).put("use_dropship_flag", orNull(req.param("use_dropship_flag")))
                    .put("dropship_name", orNull(req.param("dropship_name"))).put("dropship_phone", orNull(req.param("dropship_phone")))
                    .put("voucher_code", orNull(voucher)).put("address", address);
            for (String key : new String[]{"exp_view_uid", "origin_lat", "origin_lng", "origin_address", "destination_lat", "destination_lng", "destination_address", "customer_lat", "customer_lng", "services"}) {
                if (req.param(key) != null) order.put(key, req.param(key));
            }
            if (status == 1) awaitTransfer(order, payment, now);
            store.table("orders").put(order);
            for (JSONObject line : used) store.remove("carts", line);
            return Store.ok().put("order", order);
        });
    }

    /** Gives an order awaiting a transfer the account to pay into, its code and its deadline. */
    static void awaitTransfer(JSONObject order, JSONObject payment, Date now) throws JSONException {
        int rejectDay = payment.optInt("reject_day");
        order.put("confirmation_code", order.getString("unique_id").substring(6)).put("bca_account_number", payment.opt("account_number"))
                .put("bca_account_name", payment.opt("account_name")).put("reject_day", rejectDay)
                .put("reject_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now.getTime() + rejectDay * 86400000L)));
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /** The user's cart lines. */
    private static List<JSONObject> lines(Store store, JSONObject user) throws JSONException {
        return store.rows("carts", "username", user.getString("username"));
    }

    private static JSONObject line(Store store, JSONObject user, String uniqueId) throws JSONException {
        for (JSONObject line : lines(store, user)) {
            if (line.getString("unique_id").equals(uniqueId)) return line;
        }
        return null;
    }

    /** The user's checked lines of that seller. */
    private static List<JSONObject> sellerLines(Store store, JSONObject user, JSONObject app) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject line : lines(store, user)) {
            JSONObject item = store.find("items", "view_uid", line.getString("item_view_uid"));
            if (line.optInt("checked") == 1 && item.getString("app_view_uid").equals(app.getString("view_uid"))) list.add(line);
        }
        return list;
    }

    /** A cart line as model.Item reads it: the item's data with the line's quantity. */
    private static JSONObject cartItem(JSONObject line, JSONObject item) throws JSONException {
        return new JSONObject().put("type", item.optInt("type")).put("cart_unique_id", line.getString("unique_id"))
                .put("title", item.getString("title")).put("image", item.getString("image")).put("currency", item.getString("currency"))
                .put("price", item.getLong("price")).put("qty", line.getInt("qty")).put("max_qty", item.optInt("quantity"))
                .put("weight", item.optInt("weight")).put("list_view_uid", item.getString("view_uid"))
                .put("use_quantity", item.optInt("use_quantity")).put("variant_view_uid", line.opt("variant_view_uid"));
    }

    private static JSONObject placeOf(Store store, int type, int id) throws JSONException {
        JSONObject place = store.find("places", "id", id);
        return place != null && place.getInt("type") == type ? place : null;
    }

    /** Adds the ids and names of the record's province, city and district to the target. */
    private static JSONObject place(Store store, JSONObject record, JSONObject target) throws JSONException {
        String[] levels = {"province", "city", "district"};
        for (int i = 0; i < 3; i++) {
            JSONObject p = placeOf(store, i, record.optInt(levels[i], -1));
            if (p != null) target.put(levels[i], p.getInt("id")).put(levels[i] + "_name", p.getString("name"));
        }
        return target;
    }

    /** The user's address with its place names, or null. */
    private static JSONObject address(Store store, JSONObject user) throws JSONException {
        JSONObject a = store.find("addresses", "username", user.getString("username"));
        if (a == null) return null;
        return place(store, a, new JSONObject().put("full_name", a.opt("full_name")).put("address", a.opt("address")).put("phone_number", a.opt("phone_number")));
    }

    /** 0 same city, 1 same province, 2 farther. */
    private static int zone(Store store, JSONObject origin, JSONObject destination) throws JSONException {
        if (origin.getInt("parent") == destination.getInt("parent")) return 0;
        JSONObject a = placeOf(store, 1, origin.getInt("parent"));
        JSONObject b = placeOf(store, 1, destination.getInt("parent"));
        return a != null && b != null && a.getInt("parent") == b.getInt("parent") ? 1 : 2;
    }

    /** The courier of that name, in any case (the order sends it in lower case). */
    private static JSONObject courier(Store store, String name) throws JSONException {
        JSONArray couriers = store.table("couriers");
        for (int i = 0; i < couriers.length() && name != null; i++) {
            if (couriers.getJSONObject(i).getString("expedition_name").equalsIgnoreCase(name)) return couriers.getJSONObject(i);
        }
        return null;
    }

    private static boolean allows(JSONObject paymentType, int expType) throws JSONException {
        JSONArray types = paymentType.getJSONArray("exp_types");
        for (int i = 0; i < types.length(); i++) {
            if (types.getInt(i) == expType) return true;
        }
        return false;
    }

    /** Why the voucher can't be used for that seller and subtotal, or null. */
    private static String voucherError(Store store, String code, String seller, long subtotal) throws JSONException {
        JSONObject voucher = store.find("vouchers", "code", code);
        if (voucher == null || (!voucher.isNull("app_view_uid") && !voucher.getString("app_view_uid").equals(seller))) {
            return "Voucher " + code + " not found.";
        }
        if (subtotal < voucher.optLong("min_subtotal")) {
            return "This voucher needs a subtotal of at least " + voucher.optLong("min_subtotal") + ".";
        }
        return null;
    }
}
