/*
 * Stands in for the server's app endpoint: the app's description, its layout, look, components
 * and sliders, with the balance of the user whose token the request carries.
 */
package stubserver;

import org.json.JSONObject;

final class HomeRoutes {
    static void register(AppServer server) {
        Store store = server.store;
        server.route("/api/app/view", req -> {
            JSONObject app = store.find("apps", "view_uid", req.param("app_uid"));
            if (app == null) return Store.error("App not found");
            JSONObject user = req.user();
            long balance = user == null ? 0 : AccountRoutes.total(store, user.getString("username"));
            return Store.ok().put("app", new JSONObject(app.toString()).put("balance_total", balance));
        });
    }
}
