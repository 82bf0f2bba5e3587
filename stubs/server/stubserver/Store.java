/*
 * The server stand-in's state: tables of JSON records, seeded from the files in stubs/server/data
 * (each file an object of tables; tables of the same name are joined) and kept in memory. Tests
 * change it directly or through the endpoints, and reset() it.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /** The records of the table whose field equals the value (the same objects), in table order. */
    public synchronized List<JSONObject> rows(String table, String field, Object value) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value != null && String.valueOf(value).equals(row.optString(field, null))) out.add(row);
        }
        return out;
    }

    /** The first record of the table whose field equals the value, or null. */
    public synchronized JSONObject find(String table, String field, Object value) {
        List<JSONObject> rows = rows(table, field, value);
        return rows.isEmpty() ? null : rows.get(0);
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

    /** The time as the server writes it: yyyy-MM-dd HH:mm:ss in UTC. */
    public static String time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Now, as time(..) writes it. */
    public static String now() {
        return time(new Date());
    }

    /** The answer's message when an endpoint needs a user and the request's token names none. */
    static final String NOT_LOGGED_IN = "Please log in first.";

    /** An answer without error, to which the endpoint adds its data. */
    public static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    /** An error answer with the message the app shows. */
    public static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("error", true).put("error_message", message);
    }
}
