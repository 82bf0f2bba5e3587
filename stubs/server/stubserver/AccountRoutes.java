package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account area: profile, the user's orders and discussions, the wallet (balance history and
 * total) with its top-up and withdraw orders.
 * Tables: balances {unique_id, username, description, value (signed), creation_date,
 * order_unique_id|null}; discussions {view_uid, username, item_view_uid, type, photo, name,
 * comment, creation_date}; top-ups and withdrawals are also orders (shared orders table).
 */
final class AccountRoutes {
    static final String NOT_LOGGED_IN = "Please log in first.";

    static void register(AppServer server) {
        Store store = server.store;

        server.route("/api/account/view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(NOT_LOGGED_IN);
            return Store.ok().put("profile", profile(store, user, req.param("app_uid")));
        });

        server.route("/api/account/orders", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(NOT_LOGGED_IN);
            return Store.ok().put("order", newestFirst(rows(store, "orders", "username", user.getString("username"))));
        });

        server.route("/api/account/discussion", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(NOT_LOGGED_IN);
            return Store.ok().put("discussion", newestFirst(rows(store, "discussions", "username", user.getString("username"))));
        });

        server.route("/api/account/balance", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(NOT_LOGGED_IN);
            JSONObject profile = profile(store, user, req.param("app_uid"));
            JSONArray balance = newestFirst(rows(store, "balances", "username", user.getString("username")));
            for (int i = 0; i < balance.length(); i++) balance.getJSONObject(i).put("currency", profile.opt("currency"));
            return Store.ok().put("balance", balance).put("profile", profile);
        });

        server.route("/api/order/checkout_topup", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(NOT_LOGGED_IN);
            int value = req.intParam("value", 0);
            if (value <= 0) return Store.error("The amount must be above zero.");
            JSONObject order = walletOrder(store, user, req.param("app_uid"), value, "Top-up", 1);
            return Store.ok().put("order_unique_id", order.getString("unique_id"));
        });

        server.route("/api/order/checkout_withdraw", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(NOT_LOGGED_IN);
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

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** The records of the table whose field equals the value (the same objects). */
    static JSONArray rows(Store store, String table, String field, String value) {
        JSONArray all = store.table(table), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.optJSONObject(i);
            if (row != null && value != null && value.equals(row.optString(field, null))) out.put(row);
        }
        return out;
    }

    /** A copy of the records, sorted by creation_date, newest first. */
    static JSONArray newestFirst(JSONArray rows) throws JSONException {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) list.add(new JSONObject(rows.getJSONObject(i).toString()));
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
        JSONArray rows = rows(store, "balances", "username", username);
        long total = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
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
                .put("supplier_icon", app == null ? null : app.optString("icon", null)).put("creation_date", now())
                .put("currency", currency).put("total_price", Math.abs(value)).put("customer_name", user.getString("name"))
                .put("status", status).put("driver_flag", 0).put("driver_username", JSONObject.NULL)
                .put("lines", new JSONArray().put(new JSONObject().put("type", "wallet").put("view_uid", id).put("title", title)
                        .put("image", JSONObject.NULL).put("currency", currency).put("price", Math.abs(value)).put("qty", 1)));
        store.table("orders").put(order);
        store.table("balances").put(new JSONObject().put("unique_id", store.nextId("acc-wb")).put("username", user.getString("username"))
                .put("description", title + " " + orderNo).put("value", value).put("creation_date", now()).put("order_unique_id", id));
        return order;
    }
}
