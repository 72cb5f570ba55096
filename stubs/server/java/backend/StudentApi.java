package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The student directory (endpoints.md §2.13 users/studentList.json, users/studentUpdate.json): each
 * student of "students" as the list of named fields the app shows and edits. Most fields are the
 * student row's own keys; the others (e.g. permanent_address) live in "student_profiles" rows of
 * data/student.json, keyed by the student's id. A parent sees and may not edit; a teacher edits the
 * class it is class teacher of; other staff edit every class of the school.
 */
final class StudentApi {
    /** Directory field name, then the key of the student row that holds it ("" = student_profiles). */
    private static final String[][] FIELDS = {{"id", "id"}, {"image", "image"}, {"roll_no", "roll_no"},
            {"first_name", "first_name"}, {"last_name", "last_name"}, {"f_first_name", "father_name"},
            {"f_last_name", "father_name"}, {"m_first_name", "mother_name"}, {"m_last_name", "mother_name"},
            {"mobile_no", "mobile_no"}, {"DOB", "dob"}, {"contact_address", "address"}, {"permanent_address", ""},
            {"registration_number", "reg_no"}, {"gender", "gender"}, {"class_section", ""}, {"application_downloaded", ""}};

    static void register(Api api) {
        api.get("users/studentList", StudentApi::list);
        api.post("users/studentUpdate", StudentApi::update);
    }

    /** The class's students (a parent's: only student_id, its own child) with isUpdate (1: this user may edit them). */
    static JSONObject list(Req r) throws JSONException {
        JSONObject u = r.user();
        JSONObject cs = r.store().find("class_sections", r.intParam("class_section_id", 0));
        if (u == null || cs == null || cs.optInt("school_id") != r.school().optInt("id")) return Api.fail("Class section not found");
        int role = u.getInt("role_id"), child = r.intParam("student_id", 0);
        if (role == 4 && !teaches(u, cs.getInt("id"))) return Api.fail("Class section not assigned");
        JSONArray list = new JSONArray();
        for (JSONObject s : r.store().select("students", s -> s.optInt("class_section_id") == cs.optInt("id")
                && (role != 5 || s.optInt("id") == child && s.optInt("parent_id") == u.optInt("id")))) {
            list.put(new JSONObject().put("Fields", fields(r, s, cs)));
        }
        return Api.ok(new JSONObject().put("isUpdate", editable(u, cs) ? 1 : 0).put("StudentDetails", list), "OK");
    }

    /** Saves every sent field of the student named by the "id" field; refused where list says isUpdate 0. */
    static JSONObject update(Req r) throws JSONException {
        JSONObject u = r.store().find("users", r.intParam("UserDetail[user_id]", 0)), s = null;
        JSONObject sent = new JSONObject();
        for (int i = 0; !r.param("UserDetail[Fields][" + i + "][name]").isEmpty(); i++) {
            sent.put(r.param("UserDetail[Fields][" + i + "][name]"), r.param("UserDetail[Fields][" + i + "][value]"));
        }
        if (sent.has("id")) s = r.store().find("students", Req.toInt(sent.getString("id"), 0));
        if (u == null || s == null) return Api.fail("Student not found");
        if (!editable(u, r.store().find("class_sections", s.getInt("class_section_id")))) return Api.fail("Not allowed to update this student");
        JSONObject profile = profile(r.store(), s.getInt("id"), true);
        for (String[] f : FIELDS) {
            if (!sent.has(f[0]) || f[0].equals("id") || f[0].equals("class_section") || f[0].equals("application_downloaded")) continue;
            String v = sent.getString(f[0]).equals("--") ? "" : sent.getString(f[0]);
            if (f[1].matches("(fa|mo)ther_name")) {
                String[] name = split(s.optString(f[1]));
                name[f[0].endsWith("first_name") ? 0 : 1] = v;
                v = (name[0] + " " + name[1]).trim();
            }
            if (f[0].equals("DOB") && v.matches("\\d\\d-\\d\\d-\\d{4}")) v = v.substring(6) + "-" + v.substring(3, 5) + "-" + v.substring(0, 2);
            if (f[1].isEmpty()) profile.put(f[0], v);
            else s.put(f[1], v);
        }
        return Api.ok(null, "Student details updated");
    }

    private static JSONArray fields(Req r, JSONObject s, JSONObject cs) throws JSONException {
        JSONObject profile = profile(r.store(), s.getInt("id"), false);
        JSONObject parent = r.store().find("users", s.optInt("parent_id"));
        JSONArray out = new JSONArray();
        for (String[] f : FIELDS) {
            String v = f[1].isEmpty() ? profile.optString(f[0], "") : s.optString(f[1]);
            if (f[0].equals("image")) v = r.url(v);
            if (f[0].equals("DOB") && v.matches("\\d{4}-\\d\\d-\\d\\d")) v = v.substring(8) + "-" + v.substring(5, 7) + "-" + v.substring(0, 4);
            if (f[0].equals("class_section")) v = cs.getString("name");
            if (f[0].equals("application_downloaded")) v = parent != null && parent.has("device_token") ? "Yes" : "No";
            if (f[1].matches("(fa|mo)ther_name")) v = split(v)[f[0].endsWith("first_name") ? 0 : 1];
            out.put(new JSONObject().put("name", f[0]).put("value", v.isEmpty() ? "--" : v));
        }
        return out;
    }

    /** The student's student_profiles row; a new empty one is stored when create is set. */
    private static JSONObject profile(Store store, int id, boolean create) throws JSONException {
        JSONObject p = store.find("student_profiles", id);
        if (p == null && create) p = store.insert("student_profiles", new JSONObject().put("id", id));
        return p == null ? new JSONObject() : p;
    }

    /** A teacher edits only the class it is class teacher of; a parent never; other staff always. */
    private static boolean editable(JSONObject u, JSONObject cs) {
        int role = u.optInt("role_id");
        return role == 4 ? cs.optInt("class_teacher_id") == u.optInt("id") : role != 5;
    }

    private static boolean teaches(JSONObject u, int classSectionId) throws JSONException {
        JSONArray taught = u.getJSONArray("class_sections");
        for (int i = 0; i < taught.length(); i++) if (taught.getJSONObject(i).getInt("id") == classSectionId) return true;
        return false;
    }

    /** "Vikram Sharma" gives {"Vikram", "Sharma"}: the last word is the last name. */
    private static String[] split(String name) {
        int at = name.trim().lastIndexOf(' ');
        return at < 0 ? new String[]{name.trim(), ""} : new String[]{name.trim().substring(0, at), name.trim().substring(at + 1)};
    }
}
