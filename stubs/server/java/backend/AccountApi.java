/*
 * Serves the account endpoints of a test backend whose data is JSON rows held in a Store. register
 * binds seven routes to six handlers, two paths sharing changePassword. Sign-in and session change
 * both set session_id on the user row and then answer with profile, which joins that row with its
 * school, every session, the school's time slots and one role-specific list. Users are looked up
 * by user name within the school the request names, so the same name may exist in several schools.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;
import java.util.Set;

/**
 * Sign-in, session switch, sign-out, passwords and the app-version check (endpoints.md §1).
 * Users are rows of "users": id, school_id, role_id, user_name, password, name, avatar,
 * designation, menus [{id,name}], optional route_id, class_sections [{id, papers:[paper id]}]
 * (teachers), schools [school id] (CEO) and school_code (the code the CEO signs in with).
 */
final class AccountApi {
    /** Roles that get the staff screens (HomeScreenPresenterImpl). */
    static final Set<Integer> STAFF_ROLES = Set.of(2, 3, 8, 9, 20, 22, 25, 26, 39);
    /**
     * Source of the reset OTP digits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Both password paths reach the same handler, so a change to changePassword affects callers of
     * either.
     */
    static void register(Api api) {
        api.post("v1/login", AccountApi::login);
        api.get("v1/login/sessionChange", AccountApi::sessionChange);
        api.post("users/logout", AccountApi::logout);
        api.post("users/forgotPassword", AccountApi::forgotPassword);
        api.post("users/change_password", AccountApi::changePassword);
        api.post("v1/login/changePassword", AccountApi::changePassword);
        api.post("v1/versions/check_updates", AccountApi::checkUpdates);
    }

    /** Form user_name, password (+ device params); the school from X-School. A sign-in starts in the school's current session. */
    static JSONObject login(Req r) throws JSONException {
        JSONObject u = userByName(r, r.param("user_name"));
        // An unknown name and a wrong password give the same message; the password compare is
        // case-sensitive while the name match is not.
        if (u == null || !u.getString("password").equals(r.param("password"))) {
            return Api.fail("Invalid user name or password");
        }
        // Each sign-in resets the session to the school's current one, replacing any choice made
        // through sessionChange; it must precede profile, which reads session_id from the row.
        u.put("session_id", r.store().find("schools", u.getInt("school_id")).getInt("session_id"));
        u.put("device_token", r.param("device_token"));
        return Api.ok(profile(r, u), "Login successful");
    }

    /** GET user_id, session_id: later reads of this user default to the new session. */
    static JSONObject sessionChange(Req r) throws JSONException {
        JSONObject u = r.user();
        if (u == null) return Api.fail("User not found");
        // A missing session_id becomes 0, which fails with "Session not found" unless a session
        // row has id 0.
        int sessionId = r.intParam("session_id", 0);
        if (r.store().find("sessions", sessionId) == null) return Api.fail("Session not found");
        u.put("session_id", sessionId);
        return Api.ok(profile(r, u), "Session changed");
    }

    static JSONObject logout(Req r) {
        JSONObject u = r.user();
        // Removing the token here undoes what login stored; a request without a known user still
        // gets a success answer.
        if (u != null) u.remove("device_token");
        return Api.ok(null, "Logged out successfully");
    }

    /**
     * Form user_name: result {user_id, OTP}; the app checks the OTP itself. The OTP is also sent
     * to the user's mobile number: a row {to, text} of the "sms" table (the outbox a phone reads).
     */
    static JSONObject forgotPassword(Req r) throws JSONException {
        JSONObject u = userByName(r, r.param("user_name"));
        if (u == null) return Api.fail("No user with this user name in this school");
        // nextInt(9000) gives 0..8999, so the OTP is always four digits from 1000 to 9999.
        String otp = String.valueOf(1000 + RANDOM.nextInt(9000));
        // The OTP is kept on the row until changePassword removes it, and it is also returned in
        // the response.
        u.put("otp", otp);
        // With no mobile_no, optString gives "", so the sms row is still written, with an empty
        // recipient.
        r.store().insert("sms", Api.json("to", u.optString("mobile_no"), "text", "Your OTP to reset the password is " + otp));
        return Api.ok(new JSONObject().put("user_id", u.getInt("id")).put("OTP", otp),
                "An OTP has been sent to your registered mobile number");
    }

    /** Form user_id, password (the new one). */
    static JSONObject changePassword(Req r) throws JSONException {
        JSONObject u = r.user();
        if (u == null) return Api.fail("User not found");
        // Only the length check uses the trimmed text; for example " ab " has 4 characters but
        // trims to 2 and is refused, while a valid password is stored untrimmed.
        if (r.param("password").trim().length() < 3) return Api.fail("Password must have at least 3 characters");
        u.put("password", r.param("password"));
        u.remove("otp");
        return Api.ok(null, "Password changed successfully");
    }

    /**
     * Device param version_code below app.min_version_code answers app.update_code (112 forced
     * update when absent; 111 update or cancel, 100 no button, 101 log out), else 0.
     */
    static JSONObject checkUpdates(Req r) throws JSONException {
        JSONObject app = r.store().object("app");
        // A missing version_code counts as the highest value and a missing min_version_code as 0,
        // so either absence means up to date; version 40 against minimum 42 is old.
        boolean old = r.intParam("version_code", Integer.MAX_VALUE) < app.optInt("min_version_code");
        return Api.ok(null, old ? app.getString("update_message") : "App is up to date")
                .put("error_code", old ? app.optInt("update_code", 112) : 0).put("title", old ? app.getString("update_title") : "");
    }

    private static JSONObject userByName(Req r, String name) throws JSONException {
        int school = r.school().getInt("id");
        // Only the requested name is trimmed, so a stored name with surrounding spaces never
        // matches.
        List<JSONObject> found = r.store().select("users", u -> u.optInt("school_id") == school
                && u.optString("user_name").equalsIgnoreCase(name.trim()));
        // With duplicate names in one school, the first row the store returns wins.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Everything the app stores at sign-in and session change (endpoints.md §1.1, §1.2). */
    static JSONObject profile(Req r, JSONObject u) throws JSONException {
        Store s = r.store();
        JSONObject school = s.find("schools", u.getInt("school_id"));
        int id = u.getInt("id"), role = u.getInt("role_id"), sessionId = u.getInt("session_id");
        // school_code uses the user's own code when the row has one, else the school's; the token
        // is built from the id alone, for example user 7 gets token-7.
        JSONObject p = new JSONObject().put("user_id", id).put("role_id", role).put("name", u.getString("name"))
                .put("avatar", r.url(u.optString("avatar"))).put("designation", u.optString("designation"))
                .put("school_code", u.optString("school_code", school.getString("code")))
                .put("school_name", school.getString("name")).put("session_id", sessionId)
                .put("menus", u.getJSONArray("menus")).put("attendance_type", school.getInt("attendance_type"))
                .put("lat", school.getString("lat")).put("lng", school.getString("lng"))
                .put("route_id", u.optInt("route_id")).put("route_code", routeCode(s, u.optInt("route_id")))
                .put("token", "token-" + id);
        JSONArray sessions = new JSONArray(), slots = new JSONArray();
        // Sessions are listed from every row, not just this school's, while time slots are
        // filtered to the school.
        for (JSONObject ses : s.list("sessions")) sessions.put(new JSONObject().put("id", ses.getInt("id")).put("name", ses.getString("name")));
        for (JSONObject t : s.select("time_slots", t -> t.optInt("school_id") == school.optInt("id"))) {
            slots.put(new JSONObject().put("id", t.getInt("id")).put("slot_time", t.getString("slot_time")));
        }
        p.put("sessions", sessions).put("time_slots", slots);
        // Exactly one role branch runs: parents (5) get their children, teachers (4) their
        // assigned sections, role 100 its schools, staff roles every section of the school; any
        // other role gets no list.
        if (role == 5) {
            JSONArray children = new JSONArray();
            // Children are matched by parent_id alone, with no school filter.
            for (JSONObject st : s.select("students", st -> st.optInt("parent_id") == id)) {
                children.put(new JSONObject().put("id", st.getInt("id")).put("student_id", st.getInt("id"))
                        .put("name", st.getString("first_name") + " " + st.getString("last_name"))
                        .put("class", s.find("class_sections", st.getInt("class_section_id")).getString("name"))
                        .put("class_section_id", st.getInt("class_section_id")).put("session_id", sessionId)
                        .put("image", r.url(st.optString("image"))).put("route_id", st.optInt("route_id"))
                        .put("route_code", routeCode(s, st.optInt("route_id"))));
            }
            p.put("student_lists", children);
        } else if (role == 4) {
            JSONArray spec = new JSONArray(), taught = u.getJSONArray("class_sections");
            for (int i = 0; i < taught.length(); i++) {
                JSONObject t = taught.getJSONObject(i);
                // A teacher's papers come from the user row's own entry, so only the papers they
                // teach are listed for that section.
                spec.put(classSection(s, s.find("class_sections", t.getInt("id")), t.getJSONArray("papers"), id));
            }
            p.put("specification", spec);
        } else if (role == 100) {
            JSONArray schools = new JSONArray(), ids = u.getJSONArray("schools");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject sc = s.find("schools", ids.getInt(i));
                schools.put(new JSONObject().put("id", sc.getInt("id")).put("school_code", sc.getString("code"))
                        .put("school_name", sc.getString("name")));
            }
            p.put("schools", schools);
        } else if (STAFF_ROLES.contains(role)) {
            JSONArray all = new JSONArray();
            for (JSONObject cs : s.select("class_sections", c -> c.optInt("school_id") == school.optInt("id"))) {
                // Staff get every paper listed on the section row.
                all.put(classSection(s, cs, cs.getJSONArray("papers"), id));
            }
            p.put("class_lists", all);
        }
        return p;
    }

    /** A class-section object in the union of the app's three parsers (endpoints.md §1.3). */
    static JSONObject classSection(Store s, JSONObject cs, JSONArray paperIds, int userId) throws JSONException {
        JSONArray papers = new JSONArray();
        for (int i = 0; i < paperIds.length(); i++) {
            JSONObject paper = s.find("papers", paperIds.getInt(i));
            // Each paper is wrapped under a "Paper" key, the nesting the app's parsers read.
            papers.put(new JSONObject().put("Paper", new JSONObject().put("id", paper.getInt("id")).put("name", paper.getString("name"))));
        }
        int id = cs.getInt("id");
        // id and class_section_id carry the same value; is_class_teacher is 1 only when
        // class_teacher_id equals the user id, and a section without that field reads as 0.
        return new JSONObject().put("id", id).put("name", cs.getString("name")).put("class_section_id", id)
                .put("class_id", cs.getInt("class_id")).put("class_name", cs.getString("class_name"))
                .put("section_id", cs.getInt("section_id")).put("section_name", cs.getString("section_name"))
                .put("is_class_teacher", cs.optInt("class_teacher_id") == userId ? 1 : 0).put("Papers", papers);
    }

    private static String routeCode(Store s, int routeId) throws JSONException {
        JSONObject route = s.find("routes", routeId);
        // A route_id of 0 or one with no row gives an empty code.
        return route == null ? "" : route.getString("route_code");
    }
}
