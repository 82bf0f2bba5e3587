/*
 * Stands in for the server's sold-order and push-token endpoints: sold orders as their seller
 * sees them, and the push (Firebase) tokens of the users' devices.
 */
package stubserver;

import org.json.JSONObject;

final class NotifyRoutes {
    static void register(AppServer server) {
        Store store = server.store;

        // An order whose seller app the user runs as a partner (table partners: username,
        // app_view_uid), with its lines in the app's OrderDetail keys and its shipment tracks.
        server.route("/api/order/sell_view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject order = store.find("orders", "unique_id", req.param("order_id"));
            if (order == null || !isPartner(store, user.getString("username"), order.getString("app_view_uid"))) {
                return Store.error("Order not found.");
            }
            return OrderRoutes.detail(order);
        });

        // Keeps the device's newest token per user and app.
        server.route("/api/firebase/refresh_token", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            String token = req.param("firebase_token");
            if (token == null || token.isEmpty()) return Store.error("No token.");
            JSONObject record = null;
            for (JSONObject row : store.rows("firebase_tokens", "username", user.getString("username"))) {
                if (row.optString("app_uid").equals(req.param("app_uid"))) record = row;
            }
            if (record == null) {
                record = new JSONObject().put("username", user.getString("username")).put("app_uid", req.param("app_uid"));
                store.table("firebase_tokens").put(record);
            }
            record.put("firebase_token", token);
            return Store.ok();
        });
    }

    static boolean isPartner(Store store, String username, String appViewUid) {
        for (JSONObject partner : store.rows("partners", "username", username)) {
            if (appViewUid.equals(partner.optString("app_view_uid"))) return true;
        }
        return false;
    }
}
