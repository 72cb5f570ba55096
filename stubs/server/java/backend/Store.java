package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * All server data, in memory. At start every *.json file of the data folder (default
 * stubs/server/data, or -Dbackend.data) is read in name order and merged by top-level key: arrays
 * (tables of rows) are concatenated, objects merged, anything else replaced. A table is an array of
 * rows that each have an int "id", unique across the tables that hold people (users 1xx and 2xx,
 * students 3xx: a student's id is also its user id, student_id and student_session_id).
 * Rows handed out are the stored objects themselves: changing one changes the store.
 * Nothing is written back to disk; every start begins from the files.
 */
public final class Store {
    private final JSONObject data = new JSONObject();

    Store(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            throw new IOException("backend data folder not found: " + dir.toAbsolutePath() + " (set -Dbackend.data)");
        }
        List<Path> files;
        try (Stream<Path> all = Files.list(dir)) {
            files = all.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        for (Path f : files) {
            try {
                JSONObject part = new JSONObject(Files.readString(f, StandardCharsets.UTF_8));
                for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object old = data.opt(key), add = part.opt(key);
                    if (old instanceof JSONArray a && add instanceof JSONArray b) {
                        for (int i = 0; i < b.length(); i++) a.put(b.opt(i));
                    } else if (old instanceof JSONObject a && add instanceof JSONObject b) {
                        for (Iterator<String> k = b.keys(); k.hasNext(); ) {
                            String n = k.next();
                            a.put(n, b.opt(n));
                        }
                    } else {
                        data.put(key, add);
                    }
                }
            } catch (JSONException e) {
                throw new IOException("bad data file " + f + ": " + e.getMessage(), e);
            }
        }
    }

    /** All rows of a table (a new list of the stored rows); empty when there is no such table. */
    public synchronized List<JSONObject> list(String table) {
        return select(table, row -> true);
    }

    /** The rows of a table that pass the test (use opt* getters in it: Android's get* throw a checked exception). */
    public synchronized List<JSONObject> select(String table, Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && test.test(row)) out.add(row);
        }
        return out;
    }

    /** The first row whose field equals value (compared as text, so 3 equals "3"), or null. */
    public synchronized JSONObject first(String table, String field, Object value) {
        List<JSONObject> rows = select(table, row -> String.valueOf(row.opt(field)).equals(String.valueOf(value)));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The row with this id, or null. */
    public synchronized JSONObject find(String table, int id) {
        return first(table, "id", id);
    }

    /** Appends the row, first giving it the next free "id" when it has none; returns it. */
    public synchronized JSONObject insert(String table, JSONObject row) {
        try {
            if (!row.has("id")) {
                int max = 0;
                for (JSONObject r : list(table)) max = Math.max(max, r.optInt("id"));
                row.put("id", max + 1);
            }
            if (!data.has(table)) data.put(table, new JSONArray());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        data.optJSONArray(table).put(row);
        return row;
    }

    /** A top-level object that is not a table, e.g. "app"; an empty object when missing. */
    public synchronized JSONObject object(String key) {
        JSONObject o = data.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }
}
