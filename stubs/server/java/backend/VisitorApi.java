package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The gate register (endpoints.md §2.11). A row of "visitors": school_id, session_id, name,
 * mobile_no, address, purpose, contact_person, to_user_id, to_role_id (6 student, 16 staff, -16
 * official), class_section_id, photo, documents, card_id, created_by, visiting_date
 * (yyyy-MM-dd HH:mm:ss), in_time, out_time, otp and is_verified (0 pending, 1 verified by the OTP,
 * 2 no one to verify: an official or "Other").
 */
final class VisitorApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Api api) {
        api.get("visitors/getUserList", VisitorApi::userList);
        api.post("visitors", VisitorApi::add);
        api.post("visitors/getVisitorList", VisitorApi::visitorsFor);
        api.get("visitors/visitorList", VisitorApi::deskList);
        api.get("visitors/getOtpVisitors", VisitorApi::byOtp);
        api.get("visitors/verifiedUser", VisitorApi::verify);
    }

    /** role_id 6: the students of the class section; 16: its teachers, or all staff for class 0. */
    static JSONObject userList(Req r) throws JSONException {
        int school = r.school().getInt("id"), cs = r.intParam("class_section_id", 0);
        JSONArray out = new JSONArray();
        if (r.intParam("role_id", 0) == 6) {
            for (JSONObject st : r.store().select("students", st -> st.optInt("school_id") == school
                    && (cs == 0 || st.optInt("class_section_id") == cs))) {
                out.put(Api.json("id", st.getInt("id"), "name", st.getString("first_name") + " " + st.getString("last_name")));
            }
        } else {
            for (JSONObject u : r.store().select("users", u -> u.optInt("school_id") == school && u.optInt("role_id") != 5
                    && u.optInt("role_id") != 17 && (cs == 0 ? u.optInt("role_id") != 100 : FeedbackApi.teaches(u, cs)))) {
                out.put(Api.json("id", u.getInt("id"), "name", u.getString("name")));
            }
        }
        return Api.ok(out, "OK");
    }

    /** Registers a visitor at the gate: in now, with a 6-digit code for the person visited. */
    static JSONObject add(Req r) throws JSONException {
        if (r.param("name").trim().isEmpty() || !r.param("mobile_no").matches("\\d{10}")) {
            return Api.fail("Visitor name and a 10-digit mobile number are required");
        }
        if (r.param("photo").isEmpty()) return Api.fail("Visitor's photo is required");
        int to = r.intParam("to_user_id", 0);
        JSONObject v = Api.json("school_id", r.school().getInt("id"), "session_id", r.sessionId(), "visiting_date", FeedbackApi.now(),
                "in_time", time(), "out_time", "null", "otp", String.valueOf(100000 + RANDOM.nextInt(900000)),
                "is_verified", to > 0 ? 0 : 2, "to_user_id", to, "to_role_id", r.intParam("to_role_id", 0),
                "class_section_id", r.intParam("class_section_id", 0), "created_by", r.intParam("created_by", 0));
        for (String k : new String[]{"name", "mobile_no", "address", "purpose", "contact_person", "photo", "documents", "card_id"}) {
            v.put(k, r.param(k));
        }
        r.store().insert("visitors", v);
        return Api.ok(null, "Visitor added successfully");
    }

    /**
     * The visits to the user: a parent's (role 5) child whose student id comes as user_id, a
     * teacher's own; every visit of the school for the staff and CEO roles. Newest first.
     */
    static JSONObject visitorsFor(Req r) throws JSONException {
        int role = r.intParam("role_id", 0), id = r.intParam("user_id", 0);
        boolean all = role == 100 || AccountApi.STAFF_ROLES.contains(role);
        JSONArray out = new JSONArray();
        List<JSONObject> rows = visitors(r, v -> all || v.optInt("to_user_id") == id && (v.optInt("to_role_id") == 6) == (role == 5));
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject v = rows.get(i);
            out.put(Api.json("name", v.getString("name"), "mobile_no", v.getString("mobile_no"), "address", v.getString("address"),
                    "photo", r.url(v.getString("photo")), "documents", r.url(v.getString("documents")),
                    "purpose", v.getString("purpose"), "created_date", v.getString("visiting_date")));
        }
        return Api.ok(out, "OK");
    }

    /**
     * The desk's register, newest first, limit a page, visited before last_sync_date; search_key
     * matches name or mobile, purpose its text, date_range (yyyy-MM-dd--yyyy-MM-dd) the day.
     */
    static JSONObject deskList(Req r) throws JSONException {
        String key = r.param("search_key").toLowerCase(), purpose = r.param("purpose").toLowerCase(), cursor = r.param("last_sync_date");
        String[] range = r.param("date_range").split("--");
        List<JSONObject> rows = visitors(r, v -> {
            String day = v.optString("visiting_date").substring(0, 10);
            return (v.optString("name").toLowerCase().contains(key) || v.optString("mobile_no").contains(key))
                    && v.optString("purpose").toLowerCase().contains(purpose)
                    && (range.length < 2 || day.compareTo(range[0]) >= 0 && day.compareTo(range[1]) <= 0)
                    && (cursor.isEmpty() || v.optString("visiting_date").compareTo(cursor) < 0);
        });
        JSONArray out = new JSONArray();
        int limit = r.intParam("limit", 15);
        for (int i = rows.size() - 1; i >= 0 && out.length() < limit; i--) {
            JSONObject v = rows.get(i);
            out.put(Api.json("visitor_id", v.getInt("id"), "name", v.getString("name"), "mobile_no", v.getString("mobile_no"),
                    "address", v.getString("address"), "photo", r.url(v.getString("photo")), "contact_person", v.getString("contact_person"),
                    "documents", r.url(v.getString("documents")), "purpose", v.getString("purpose"), "date", v.getString("visiting_date").substring(0, 10),
                    "visiting_date", v.getString("visiting_date"), "in_time", v.getString("in_time"), "out_time", v.getString("out_time"),
                    "card_id", v.optString("card_id", "null"), "is_verified", v.getInt("is_verified")));
        }
        return Api.ok(Api.json("lists", out), "OK");
    }

    /** The visitors given this code. */
    static JSONObject byOtp(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject v : visitors(r, v -> v.optString("otp").equals(r.param("otp").trim()))) {
            out.put(Api.json("visitor_id", v.getInt("id"), "name", v.getString("name"), "mobile_no", v.getString("mobile_no"),
                    "image", r.url(v.getString("photo")), "purpose", v.getString("purpose"), "visiting_date", v.getString("visiting_date"),
                    "in_time", v.getString("in_time"), "out_time", v.getString("out_time"), "is_verified", v.getInt("is_verified")));
        }
        return out.length() == 0 ? Api.fail("No visitor found for this verification code") : Api.ok(out, "OK");
    }

    /** Marks the visitor verified and out now. */
    static JSONObject verify(Req r) throws JSONException {
        int id = r.intParam("visitor_id", 0);
        List<JSONObject> found = visitors(r, v -> v.optInt("id") == id);
        if (found.isEmpty()) return Api.fail("Visitor not found");
        JSONObject v = found.get(0);
        if (v.getInt("is_verified") != 0) return Api.fail("Visitor is already verified");
        v.put("is_verified", 1).put("out_time", time());
        return Api.ok(null, v.getString("name") + " verified");
    }

    /** The school's visitors of the request's session that pass the test, earliest visit first. */
    private static List<JSONObject> visitors(Req r, Predicate<JSONObject> test) throws JSONException {
        FeedbackApi.seedDates(r.store(), "visitors", "visiting_date");
        int school = r.school().getInt("id"), session = r.sessionId();
        List<JSONObject> rows = r.store().select("visitors", v -> v.optInt("school_id") == school && v.optInt("session_id") == session && test.test(v));
        rows.sort(Comparator.comparing(v -> v.optString("visiting_date")));
        return rows;
    }

    private static String time() {
        return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(new Date());
    }
}
