package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server stand-in's state: tables of JSON records, seeded from the files in stubs/server/data
 * (each file an object of tables; tables of the same name are joined) and kept in memory. Tests
 * change it directly or through the endpoints, and reset() it.
 */
public final class Store {
    private static final File DATA = new File("stubs/server/data");

    private final Map<String, JSONArray> tables = new HashMap<>();
    private final String base;
    private int sequence;

    /** base: the server's own address, put in place of {server} in the seed data. */
    Store(String base) {
        this.base = base;
        reset();
    }

    /** Forgets every change and reloads the seed data. */
    public synchronized void reset() {
        tables.clear();
        File[] files = DATA.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) throw new IllegalStateException("no seed data in " + DATA.getAbsolutePath());
        Arrays.sort(files);
        try {
            for (File file : files) {
                JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{server}", base));
                for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONArray rows = seed.getJSONArray(name);
                    for (int i = 0; i < rows.length(); i++) table(name).put(rows.get(i));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The table of that name; an empty one is made when it doesn't exist. */
    public synchronized JSONArray table(String name) {
        return tables.computeIfAbsent(name, k -> new JSONArray());
    }

    /** The first record of the table whose field equals the value, or null. */
    public synchronized JSONObject find(String table, String field, Object value) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value != null && String.valueOf(value).equals(row.optString(field, null))) return row;
        }
        return null;
    }

    /** Removes the record from its table. */
    public synchronized void remove(String table, JSONObject record) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.opt(i) == record) {
                rows.remove(i);
                return;
            }
        }
    }

    /** A new unique id with the given prefix. */
    public synchronized String nextId(String prefix) {
        return prefix + (++sequence);
    }

    /** The user that a login gave this token (its seed token or a later one), or null. */
    public synchronized JSONObject userByToken(String token) {
        if (token == null) return null;
        JSONArray users = table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (token.equals(user.optString("token"))) return user;
            JSONArray tokens = user.optJSONArray("tokens");
            for (int j = 0; tokens != null && j < tokens.length(); j++) {
                if (token.equals(tokens.optString(j))) return user;
            }
        }
        return null;
    }

    public synchronized JSONObject userByBearer(String bearer) {
        return find("users", "bearer_token", bearer);
    }

    /** An answer without error, to which the endpoint adds its data. */
    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    /** An error answer with the message the app shows. */
    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_message", message);
    }
}
