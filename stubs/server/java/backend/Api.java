package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The endpoint registry. Register one endpoint per line:
 * <pre>
 *   api.get("v1/login/sessionChange", r -> Api.ok(result, "Session changed"));
 *   api.post("users/logout", r -> ...);        // form POST only
 *   api.any("schoolInfo", r -> ...);           // GET or POST
 *   api.get("attendances/viewV2/{id}", r -> ... r.pathParam(0) ...);
 * </pre>
 * Paths match case-insensitively, without a leading "/", and ".json" on any segment is optional
 * ("ClassSections.json" == "classsections"). A "{...}" segment matches any one segment; its value
 * is {@link Req#pathParam(int)}. A literal segment wins over a "{...}" one.
 * A handler returns the whole envelope, made with {@link #ok} or {@link #fail}.
 * Handlers run one at a time (under the store's lock), so they may change stored rows freely.
 */
public final class Api {
    public interface Handler {
        JSONObject handle(Req req) throws Exception;
    }

    private record Route(String method, String[] segments, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();

    public void get(String path, Handler h) {
        routes.add(new Route("GET", segments(path), h));
    }

    public void post(String path, Handler h) {
        routes.add(new Route("POST", segments(path), h));
    }

    public void any(String path, Handler h) {
        routes.add(new Route(null, segments(path), h));
    }

    /** Success: {"success":true,"code":200,"message":..,"result":..}. */
    public static JSONObject ok(Object result, String message) {
        return json("success", true, "code", 200, "message", message, "result", result == null ? new JSONObject() : result);
    }

    /** Failure (still HTTP 200): the text under both "message" and "messages.message". */
    public static JSONObject fail(String message) {
        return json("success", false, "code", 400, "message", message, "messages", json("message", message));
    }

    /**
     * An object from key, value pairs: json("id", 1, "name", "x"). Android's org.json (the one on
     * the app's class path) throws a checked JSONException from put and get; handlers may throw it.
     */
    public static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Path split into segments, each without a ".json" ending. */
    static String[] segments(String path) {
        String[] s = path.replaceAll("^/+|/+$", "").split("/+");
        for (int i = 0; i < s.length; i++) {
            if (s[i].toLowerCase().endsWith(".json")) s[i] = s[i].substring(0, s[i].length() - 5);
        }
        return s;
    }

    /** Runs the best matching route; null when none matches. */
    JSONObject dispatch(Req req) throws Exception {
        Route best = null;
        int bestWild = Integer.MAX_VALUE;
        for (Route r : routes) {
            if (r.method != null && !r.method.equals(req.method)) continue;
            if (r.segments.length != req.segments.length) continue;
            int wild = 0;
            for (int i = 0; i < r.segments.length && wild >= 0; i++) {
                if (r.segments[i].startsWith("{")) wild++;
                else if (!r.segments[i].equalsIgnoreCase(req.segments[i])) wild = -1;
            }
            if (wild >= 0 && wild < bestWild) {
                best = r;
                bestWild = wild;
            }
        }
        if (best == null) return null;
        for (int i = 0; i < best.segments.length; i++) {
            if (best.segments[i].startsWith("{")) req.pathParams.add(req.segments[i]);
        }
        synchronized (req.store()) {
            return best.handler.handle(req);
        }
    }
}
