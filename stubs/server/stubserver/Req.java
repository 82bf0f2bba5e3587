/*
 * One request to the server stand-in: its form (or query) parameters and the user its token names.
 */
package stubserver;

import java.util.Map;

import org.json.JSONObject;

public final class Req {
    public final String method;
    public final String path;
    public final Map<String, String> form;
    private final String authorization;
    private final Store store;
    /** HTTP status of the answer; 200 unless a handler sets another. */
    public int status = 200;

    Req(String method, String path, Map<String, String> form, String authorization, Store store) {
        this.method = method;
        this.path = path;
        this.form = form;
        this.authorization = authorization;
        this.store = store;
    }

    public String param(String name) {
        return form.get(name);
    }

    /** Whether the text (a parameter) is missing or only spaces. */
    public static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(form.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The user whose token the request carries (form "token"), or null. */
    public JSONObject user() {
        return store.userByToken(form.get("token"));
    }

    /** The user whose bearer token the Authorization header carries, or null. */
    public JSONObject bearerUser() {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return store.userByBearer(authorization.substring(7));
    }
}
