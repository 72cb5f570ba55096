package backend;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request, with the app's quirks smoothed out (endpoints.md §0.3): parameters merged from the
 * query and the form body (the first non-empty value of a key wins); keys "session_id=" and
 * "&session_id=" read as "session_id"; the "last_sync_date" cursor's "", "null" and "0" mean none;
 * int values parsed from their leading digits ("3.json" is 3). The school comes from the X-School
 * header; a code that names no school leaves {@link #school()} null (Backend refuses the request).
 */
public final class Req {
    private static final Pattern LEADING_INT = Pattern.compile("^\\s*(-?\\d+)");
    final String method;
    final String[] segments;
    final List<String> pathParams = new ArrayList<>();
    private final Map<String, String> params = new HashMap<>();
    private final Store store;
    private final String baseUrl;
    private final JSONObject school;

    Req(Store store, String baseUrl, String method, String rawPath, String rawQuery, String body, String schoolHeader) {
        this.store = store;
        this.baseUrl = baseUrl;
        this.method = method;
        String[] s = Api.segments(rawPath);
        for (int i = 0; i < s.length; i++) s[i] = decode(s[i]);
        segments = s;
        if (rawQuery != null) parse(rawQuery);
        parse(body);
        school = findSchool(schoolHeader == null ? "" : schoolHeader.trim());
    }

    /** The parameter's value, "" when absent. */
    public String param(String name) {
        return params.getOrDefault(name, "");
    }

    /** The leading int of the parameter's value, or def. */
    public int intParam(String name, int def) {
        return toInt(param(name), def);
    }

    /** The i-th "{...}" segment of the route, URL-decoded. */
    public String pathParam(int i) {
        return pathParams.get(i);
    }

    /** The school named by X-School; the first seeded school when empty, null when unknown. */
    public JSONObject school() {
        return school;
    }

    public Store store() {
        return store;
    }

    /** The user named by the user_id parameter, or null. */
    public JSONObject user() {
        return store.find("users", intParam("user_id", -1));
    }

    /**
     * The session this request reads: its session_id when that is a known session, else the
     * requesting user's current session (set at sign-in and by sessionChange), else the school's.
     */
    public int sessionId() {
        int id = intParam("session_id", 0);
        if (store.find("sessions", id) != null) return id;
        JSONObject u = user();
        return u != null && u.optInt("session_id") > 0 ? u.optInt("session_id") : school.optInt("session_id");
    }

    /** An absolute URL on this server for a stored relative path; absolute URLs pass unchanged. */
    public String url(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : baseUrl + path.replaceFirst("^/+", "");
    }

    /** Leading digits of s (after an optional '-') as an int, or def. */
    public static int toInt(String s, int def) {
        Matcher m = LEADING_INT.matcher(s);
        try {
            return m.find() ? Integer.parseInt(m.group(1)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** School codes are compared the way the app normalises them: lowercase, "ceo" and "_" removed. */
    static String normalise(String code) {
        return code.toLowerCase().replace("ceo", "").replace("_", "");
    }

    private JSONObject findSchool(String header) {
        List<JSONObject> schools = store.list("schools");
        for (JSONObject s : schools) {
            String code = s.optString("code");
            if (code.equalsIgnoreCase(header) || normalise(code).equals(normalise(header))
                    || header.equals(s.optString("id"))) return s;
        }
        return header.isEmpty() ? schools.get(0) : null;
    }

    private void parse(String encoded) {
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq)).replaceAll("^&+|=+$", "");
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (key.equals("last_sync_date") && (value.equals("null") || value.equals("0"))) value = "";
            if (param(key).isEmpty()) params.put(key, value);
        }
    }

    /** URL-decoding that keeps text it cannot decode (the app sends some values unencoded). */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
