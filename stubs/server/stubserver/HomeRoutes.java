package stubserver;

import org.json.JSONObject;

/**
 * The app's description: its layout, look, components and sliders.
 */
final class HomeRoutes {
    static void register(AppServer server) {
        Store store = server.store;
        server.route("/api/app/view", req -> {
            JSONObject app = store.find("apps", "view_uid", req.param("app_uid"));
            return app == null ? Store.error("App not found") : Store.ok().put("app", app);
        });
    }
}
