/*
 * Stand-in for the server's order endpoints after checkout: an order's detail (lines and tracks)
 * for its buyer and for drivers, a driver taking and delivering an order, and the buyer confirming
 * a transfer payment. Each change adds a track to the order.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orders (table orders): status 0 new, 1 awaiting payment, 2 accepted, 3 sent, 4 done, 5
 * cancelled; an order with driver_flag 1 waits for a driver while it is accepted and has no
 * driver_username.
 */
final class OrderRoutes {
    private static final String NOT_FOUND = "Order not found.";

    static void register(AppServer server) {
        Store store = server.store;

        // The buyer's order, the driver's own, or one waiting for a driver when an active driver asks.
        server.route("/api/order/view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject order = store.find("orders", "unique_id", req.param("unique_id"));
            String username = user.getString("username");
            if (order == null || !(username.equals(order.optString("username")) || username.equals(order.optString("driver_username"))
                    || (waiting(order) && DriverRoutes.activeDriver(store, req) != null))) {
                return Store.error(NOT_FOUND);
            }
            return detail(order);
        });

        server.route("/api/order/driver_take", req -> {
            JSONObject driver = DriverRoutes.activeDriver(store, req);
            if (driver == null) return Store.error(req.user() == null ? Store.NOT_LOGGED_IN : DriverRoutes.NOT_ACTIVE);
            JSONObject order = store.find("orders", "unique_id", req.param("unique_id"));
            if (order == null || order.optInt("driver_flag") != 1) return Store.error(NOT_FOUND);
            if (!waiting(order)) return Store.error("This order has already been taken.");
            String name = req.user().getString("name");
            order.put("driver_username", driver.getString("username")).put("driver_name", name)
                    .put("driver_license_plate", driver.opt("driver_license_plate")).put("status", 3);
            track(order, "Taken by the driver " + name);
            return Store.ok();
        });

        server.route("/api/order/driver_deliver", req -> {
            JSONObject driver = DriverRoutes.activeDriver(store, req);
            if (driver == null) return Store.error(req.user() == null ? Store.NOT_LOGGED_IN : DriverRoutes.NOT_ACTIVE);
            JSONObject order = store.find("orders", "unique_id", req.param("unique_id"));
            if (order == null || !driver.getString("username").equals(order.optString("driver_username"))) return Store.error(NOT_FOUND);
            if (order.optInt("status") != 3) return Store.error("This order is not on its way.");
            order.put("status", 4);
            track(order, "Delivered");
            return Store.ok();
        });

        // A paid wallet order (it has a balance entry) is done; a shop's goes to the seller, or is
        // accepted at once when the seller accepts orders at once.
        server.route("/api/order/confirm_payment", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject order = store.find("orders", "unique_id", req.param("unique_id"));
            if (order == null || !user.getString("username").equals(order.optString("username"))) return Store.error(NOT_FOUND);
            if (order.optInt("status") != 1) return Store.error("This order is not waiting for payment.");
            JSONObject app = store.find("apps", "view_uid", order.opt("app_view_uid"));
            int status = store.find("balances", "order_unique_id", order.getString("unique_id")) != null ? 4
                    : app != null && app.optInt("auto_accept") == 1 ? 2 : 0;
            order.put("payment_date", Store.now()).put("status", status);
            track(order, "Payment confirmed");
            return Store.ok();
        });
    }

    private static boolean waiting(JSONObject order) {
        return order.optInt("driver_flag") == 1 && order.optInt("status") == 2 && order.isNull("driver_username");
    }

    /** The answer with the order, its lines in the app's OrderDetail keys and its tracks. */
    static JSONObject detail(JSONObject order) throws JSONException {
        JSONArray lines = new JSONArray();
        JSONArray orderLines = order.optJSONArray("lines");
        for (int i = 0; orderLines != null && i < orderLines.length(); i++) {
            JSONObject line = orderLines.getJSONObject(i);
            lines.put(new JSONObject(line.toString())
                    .put("category", line.optInt("type"))
                    .put("quantity", line.optInt("qty")));
        }
        JSONArray tracks = order.optJSONArray("tracks");
        return Store.ok().put("order", order).put("lines", lines).put("tracks", tracks == null ? new JSONArray() : tracks);
    }

    /** Adds a track of now (date and time as couriers give them). */
    private static void track(JSONObject order, String description) throws JSONException {
        if (order.optJSONArray("tracks") == null) order.put("tracks", new JSONArray());
        String now = Store.now();
        order.getJSONArray("tracks").put(new JSONObject().put("description", description)
                .put("date", now.substring(0, 10)).put("time", now.substring(11)));
    }
}
