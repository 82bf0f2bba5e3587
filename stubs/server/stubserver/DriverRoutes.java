/*
 * Stands in for the server's driver endpoints: a user's driver record (table drivers, by
 * username) with its application, availability and position; the orders waiting for a driver and
 * the driver's own (orders with driver_flag 1); and the forms a registration or a page may ask for
 * (tables forms and form_answers).
 * Settings per app are in driver_settings.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DriverRoutes {
    static final String NOT_ACTIVE = "You are not an active driver.";

    static void register(AppServer server) {
        Store store = server.store;
        server.route("/api/account/driver_view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject settings = store.find("driver_settings", "app_view_uid", req.param("app_uid"));
            if (settings == null) settings = new JSONObject();
            JSONObject driver = store.find("drivers", "username", user.getString("username"));
            JSONObject account = driver == null ? new JSONObject().put("driver_status", 0) : new JSONObject(driver.toString());
            JSONArray active = orders(store, user, 2, 3);
            if (active.length() > 0) account.put("orders", active).put("order", active.get(0));
            return Store.ok().put("account", account)
                    .put("update_location_duration", settings.opt("update_location_duration"))
                    .put("guide_link", settings.opt("guide_link"))
                    .put("driver_register_form_flag", settings.opt("register_form_flag"))
                    .put("driver_register_form_view_uid", settings.opt("register_form_view_uid"));
        });
        // Apply: the record goes to status 1 (waiting for approval) with the vehicle and position.
        server.route("/api/account/driver_update", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            String plate = req.param("driver_license_plate");
            String model = req.param("driver_model");
            if (Req.blank(plate) || Req.blank(model)) {
                return Store.error("License plate and vehicle model must be filled in.");
            }
            if (req.intParam("driver_status", -1) != 1) return Store.error("Unknown driver status.");
            JSONObject driver = store.find("drivers", "username", user.getString("username"));
            if (driver == null) {
                driver = new JSONObject().put("username", user.getString("username")).put("driver_order", 0);
                store.table("drivers").put(driver);
            } else if (driver.optInt("driver_status") == 2) {
                return Store.error("You are already an active driver.");
            }
            driver.put("driver_status", 1).put("driver_license_plate", plate.trim()).put("driver_model", model.trim())
                    .put("driver_type", req.intParam("driver_type", 0))
                    .put("driver_lat", req.param("driver_lat")).put("driver_lng", req.param("driver_lng"));
            return Store.ok().put("message", "Your application has been sent. We will let you know when it is approved.");
        });
        server.route("/api/account/driver_update_order", req -> {
            JSONObject driver = activeDriver(store, req);
            if (driver == null) return Store.error(req.user() == null ? Store.NOT_LOGGED_IN : NOT_ACTIVE);
            int order = req.intParam("driver_order", 0) == 1 ? 1 : 0;
            driver.put("driver_order", order);
            position(driver, req);
            return Store.ok().put("message", order == 1 ? "You are taking orders." : "You are not taking orders.")
                    .put("result", new JSONObject().put("account", driver));
        });
        server.route("/api/account/driver_update_location", req -> {
            JSONObject driver = activeDriver(store, req);
            if (driver == null) return Store.error(req.user() == null ? Store.NOT_LOGGED_IN : NOT_ACTIVE);
            position(driver, req);
            return Store.ok().put("result", new JSONObject().put("account", driver));
        });
        // Orders a seller accepted that no driver has taken yet.
        server.route("/api/account/driver_order_waiting", req -> {
            if (activeDriver(store, req) == null) return Store.error(req.user() == null ? Store.NOT_LOGGED_IN : NOT_ACTIVE);
            return Store.ok().put("orders", orders(store, null, 2));
        });
        server.route("/api/account/driver_order_history", req -> {
            if (activeDriver(store, req) == null) return Store.error(req.user() == null ? Store.NOT_LOGGED_IN : NOT_ACTIVE);
            return Store.ok().put("orders", orders(store, req.user(), 4, 5));
        });
        server.route("/api/form/view", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject form = store.find("forms", "view_uid", req.param("view_uid"));
            if (form == null) return Store.error("Form not found.");
            return Store.ok().put("form", form).put("filled", answer(store, user, form) != null);
        });
        server.route("/api/form/save", req -> {
            JSONObject user = req.user();
            if (user == null) return Store.error(Store.NOT_LOGGED_IN);
            JSONObject form = store.find("forms", "view_uid", req.param("view_uid"));
            if (form == null) return Store.error("Form not found.");
            JSONObject values = new JSONObject();
            JSONArray fields = form.getJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                String value = req.param(field.getString("name"));
                if (Req.blank(value)) return Store.error(field.getString("label") + " must be filled in.");
                values.put(field.getString("name"), value.trim());
            }
            JSONObject answer = answer(store, user, form);
            if (answer == null) {
                answer = new JSONObject().put("unique_id", store.nextId("drv-fa")).put("form_view_uid", form.getString("view_uid"))
                        .put("username", user.getString("username"));
                store.table("form_answers").put(answer);
            }
            answer.put("form_type", req.intParam("form_type", 0)).put("values", values);
            return Store.ok().put("message", "Thank you, your answers have been sent.");
        });
    }

    /** The driver record of the request's user when it is active (status 2), else null. */
    static JSONObject activeDriver(Store store, Req req) throws JSONException {
        JSONObject user = req.user();
        JSONObject driver = user == null ? null : store.find("drivers", "username", user.getString("username"));
        return driver != null && driver.optInt("driver_status") == 2 ? driver : null;
    }

    private static void position(JSONObject driver, Req req) throws JSONException {
        if (req.param("driver_lat") != null && req.param("driver_lng") != null) {
            driver.put("driver_lat", req.param("driver_lat")).put("driver_lng", req.param("driver_lng"));
        }
    }

    /** Driver orders with one of the statuses: the user's own, or (user null) those without a driver. */
    private static JSONArray orders(Store store, JSONObject user, int... statuses) throws JSONException {
        JSONArray rows = store.table("orders");
        JSONArray found = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject order = rows.getJSONObject(i);
            String driver = order.isNull("driver_username") ? null : order.getString("driver_username");
            boolean mine = user == null ? driver == null : user.getString("username").equals(driver);
            if (order.optInt("driver_flag") != 1 || !mine) continue;
            for (int status : statuses) {
                if (order.optInt("status") == status) found.put(order);
            }
        }
        return found;
    }

    private static JSONObject answer(Store store, JSONObject user, JSONObject form) throws JSONException {
        for (JSONObject row : store.rows("form_answers", "username", user.getString("username"))) {
            if (form.getString("view_uid").equals(row.optString("form_view_uid"))) return row;
        }
        return null;
    }
}
