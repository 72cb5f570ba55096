package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.Map;

/**
 * Parent–staff conversations (endpoints.md §2.9). A row of "feedbacks" is one message of the
 * conversation between a parent (parent_id) and a staff member (staff_id): sender_id, msg,
 * class_section_id, session_id, paper_id, created_date, read (by its receiver), media [..].
 * Each saved message also leaves a type-22 push for its receiver in "pushes" (user_id, type,
 * title, sub_title, feedbackData): what the real server would send through FCM.
 */
final class FeedbackApi {
    private static final int PAGE = 20;

    static void register(Api api) {
        api.get("feedback/parentFilterData", FeedbackApi::filterData);
        api.post("feedback/feedbackListV2", FeedbackApi::list);
        api.post("feedback/saveFeedback", FeedbackApi::save);
        api.get("feedback/feedbackUsers", FeedbackApi::users);
        api.get("student_feedback", r -> Api.ok(toJson(r, rows(r, m -> true)), "OK"));
        api.get("feedback_types", r -> Api.ok(new JSONArray(r.store().list("feedback_types")), "OK"));
    }

    /** Teachers of the class section and the school's staff, and the class section's papers. */
    static JSONObject filterData(Req r) throws JSONException {
        JSONObject cs = r.store().find("class_sections", r.intParam("class_section_id", 0));
        if (cs == null) return Api.fail("Class section not found");
        JSONArray teachers = new JSONArray(), papers = new JSONArray();
        for (JSONObject u : r.store().select("users", u -> u.optInt("school_id") == cs.optInt("school_id")
                && (teaches(u, cs.optInt("id")) || AccountApi.STAFF_ROLES.contains(u.optInt("role_id"))))) {
            teachers.put(Api.json("id", u.getInt("id"), "name", u.getString("name")));
        }
        JSONArray ids = cs.getJSONArray("papers");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject p = r.store().find("papers", ids.getInt(i));
            papers.put(Api.json("id", p.getInt("id"), "name", p.getString("name")));
        }
        return Api.ok(Api.json("teacherData", teachers, "papersData", papers), "OK");
    }

    /**
     * The conversation, oldest to newest, 20 a page, older than last_sync_date (a feedback id).
     * A parent (my_role_id 5) reads all its conversations in the class section; staff read theirs
     * with the parent user_id. The reader's received messages become read.
     */
    static JSONObject list(Req r) throws JSONException {
        int me = r.intParam("my_user_id", 0), cs = r.intParam("class_section_id", 0), other = r.intParam("user_id", 0);
        boolean parent = r.intParam("my_role_id", 0) == 5;
        List<JSONObject> all = rows(r, m -> parent ? m.optInt("parent_id") == me && (cs == 0 || m.optInt("class_section_id") == cs)
                : m.optInt("parent_id") == other && m.optInt("staff_id") == me);
        int cursor = r.intParam("last_sync_date", Integer.MAX_VALUE);
        List<JSONObject> older = new ArrayList<>();
        for (JSONObject m : all) if (m.getInt("id") < cursor) older.add(m);
        List<JSONObject> page = older.subList(Math.max(0, older.size() - PAGE), older.size());
        for (JSONObject m : page) if (m.getInt("sender_id") != me) m.put("read", 1);
        int pages = (all.size() + PAGE - 1) / PAGE;
        return Api.ok(Api.json("no_of_pages", pages, "lists", toJson(r, page)), "OK");
    }

    /**
     * A parent's message goes to sent_to_user_id, else to the class teacher; staff write to the
     * parent sent_to_user_id, in the class section given or that of the conversation.
     */
    static JSONObject save(Req r) throws JSONException {
        Store s = r.store();
        JSONObject sender = r.user();
        if (sender == null) return Api.fail("User not found");
        if (r.param("comments").trim().isEmpty()) return Api.fail("Please enter a message");
        int me = sender.getInt("id"), to = r.intParam("sent_to_user_id", 0), cs = r.intParam("class_section_id", 0);
        JSONObject m = Api.json("sender_id", me, "msg", r.param("comments"), "paper_id", r.intParam("paper_id", 0),
                "session_id", r.sessionId(), "school_id", sender.getInt("school_id"), "created_date", now(), "read", 0);
        if (sender.getInt("role_id") == 5) {
            JSONObject section = s.find("class_sections", cs);
            if (section == null) return Api.fail("Class section not found");
            int staff = to > 0 ? to : section.optInt("class_teacher_id");
            if (s.find("users", staff) == null) return Api.fail("Please select a teacher");
            m.put("parent_id", me).put("staff_id", staff).put("class_section_id", cs);
        } else {
            JSONObject parent = s.find("users", to);
            if (parent == null || parent.getInt("role_id") != 5) return Api.fail("Please select a parent");
            if (cs == 0) cs = conversationSection(s, to, me);
            m.put("parent_id", to).put("staff_id", me).put("class_section_id", cs);
        }
        if (!r.param("file_path").isEmpty()) {
            m.put("media", new JSONArray().put(Api.json("file_path", r.param("file_path"), "media_type", r.param("media_type"),
                    "m_type", r.intParam("m_type", 1), "name", r.param("name"), "ext", r.param("ext"))));
        }
        s.insert("feedbacks", m);
        int receiver = m.getInt("sender_id") == m.getInt("parent_id") ? m.getInt("staff_id") : m.getInt("parent_id");
        s.insert("pushes", Api.json("user_id", receiver, "type", "22", "title", "New message from " + sender.getString("name"),
                "sub_title", m.getString("msg"), "feedbackData", toJson(r, List.of(m)).getJSONObject(0).toString()));
        return Api.ok(Api.json("feedback_id", m.getInt("id")), "Message sent");
    }

    /**
     * type 1: the user's conversations, newest first (role_type 5: one row a parent, for staff;
     * else one row a staff member, for a parent). type 2: every parent of the class section.
     */
    static JSONObject users(Req r) throws JSONException {
        Store s = r.store();
        int me = r.intParam("user_id", 0), cs = r.intParam("class_section_id", 0);
        JSONArray out = new JSONArray();
        if (r.intParam("type", 1) == 2) {
            int school = r.school().getInt("id");
            for (JSONObject st : s.select("students", st -> st.optInt("school_id") == school && st.optInt("parent_id") > 0
                    && (cs == 0 || st.optInt("class_section_id") == cs))) {
                out.put(Api.json("parent_id", st.getInt("parent_id"), "father_name", s.find("users", st.getInt("parent_id")).getString("name"),
                        "student_name", st.getString("first_name") + " " + st.getString("last_name"), "stu_image", r.url(st.optString("image"))));
            }
            return Api.ok(out, "OK");
        }
        boolean parents = r.intParam("role_type", 5) == 5;
        Map<Integer, JSONObject> latest = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new LinkedHashMap<>();
        List<JSONObject> mine = rows(r, m -> m.optInt(parents ? "staff_id" : "parent_id") == me && (cs == 0 || m.optInt("class_section_id") == cs));
        for (JSONObject m : mine) {
            int other = m.getInt(parents ? "parent_id" : "staff_id");
            latest.remove(other);
            latest.put(other, m);
            if (m.getInt("sender_id") == other && m.optInt("read") == 0) unread.merge(other, 1, Integer::sum);
        }
        List<Integer> order = new ArrayList<>(latest.keySet());
        for (int i = order.size() - 1; i >= 0; i--) {
            int other = order.get(i);
            JSONObject m = latest.get(other), u = s.find("users", other);
            JSONObject row = Api.json("is_read", unread.containsKey(other) ? 0 : 1, "created_date", m.getString("created_date"));
            if (parents) {
                JSONObject st = child(s, other, m.optInt("class_section_id"));
                JSONObject section = s.find("class_sections", m.optInt("class_section_id"));
                row.put("parent_id", other).put("role_id", 5).put("father_name", u.getString("name"))
                        .put("class_section", section == null ? "" : section.getString("name"))
                        .put("student_name", st == null ? "" : st.getString("first_name") + " " + st.getString("last_name"))
                        .put("stu_image", st == null ? "" : r.url(st.optString("image")));
            } else {
                row.put("user_id", other).put("role_id", u.getInt("role_id")).put("staff_name", u.getString("name"))
                        .put("role", u.optString("designation")).put("avatar", r.url(u.optString("avatar")));
            }
            out.put(row);
        }
        return Api.ok(out, "OK");
    }

    /** The school's messages of the request's session that pass the test, oldest first. */
    private static List<JSONObject> rows(Req r, Predicate<JSONObject> test) throws JSONException {
        int school = r.school().getInt("id"), session = r.sessionId();
        return r.store().select("feedbacks", m -> m.optInt("school_id") == school && m.optInt("session_id") == session && test.test(m));
    }

    /** Messages in the form ActivityParser.parseFeedback reads. */
    private static JSONArray toJson(Req r, List<JSONObject> rows) throws JSONException {
        Store s = r.store();
        JSONArray out = new JSONArray();
        for (JSONObject m : rows) {
            JSONObject from = s.find("users", m.getInt("sender_id"));
            JSONObject to = s.find("users", m.getInt(m.getInt("sender_id") == m.getInt("parent_id") ? "staff_id" : "parent_id"));
            JSONObject paper = s.find("papers", m.optInt("paper_id"));
            String date = display(m.getString("created_date"));
            out.put(Api.json("feedback_id", m.getInt("id"), "user_id", from.getInt("id"), "msg", m.getString("msg"),
                    "avatar", r.url(from.optString("avatar")), "role", from.getInt("role_id") == 5 ? "Parent" : from.optString("designation"),
                    "send_to", to == null ? "" : to.getString("name"), "paper_name", paper == null ? "" : paper.getString("name"),
                    "created_by", from.getString("name"), "feedback_created_date", date, "f_created_date", date,
                    "media", m.optJSONArray("media") == null ? new JSONArray() : m.getJSONArray("media")));
        }
        return out;
    }

    /** The class section of the latest message between them, else that of the parent's first child. */
    private static int conversationSection(Store s, int parent, int staff) {
        int cs = 0;
        for (JSONObject m : s.select("feedbacks", m -> m.optInt("parent_id") == parent && m.optInt("staff_id") == staff)) {
            cs = m.optInt("class_section_id");
        }
        if (cs == 0) {
            List<JSONObject> kids = s.select("students", st -> st.optInt("parent_id") == parent);
            if (!kids.isEmpty()) cs = kids.get(0).optInt("class_section_id");
        }
        return cs;
    }

    /** The parent's child in the class section, or the first child. */
    private static JSONObject child(Store s, int parent, int cs) {
        List<JSONObject> kids = s.select("students", st -> st.optInt("parent_id") == parent);
        for (JSONObject st : kids) if (st.optInt("class_section_id") == cs) return st;
        return kids.isEmpty() ? null : kids.get(0);
    }

    /** Whether the teacher's class_sections hold cs. */
    static boolean teaches(JSONObject u, int cs) {
        JSONArray taught = u.optJSONArray("class_sections");
        for (int i = 0; taught != null && i < taught.length(); i++) {
            if (taught.optJSONObject(i).optInt("id") == cs) return true;
        }
        return false;
    }

    /** This moment as the server stamps rows: yyyy-MM-dd HH:mm:ss. */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** Seed rows may give "days_ago" for a date: field becomes that many days before now. */
    static void seedDates(Store s, String table, String field) throws JSONException {
        for (JSONObject row : s.select(table, row -> row.has("days_ago"))) {
            long at = System.currentTimeMillis() - row.getLong("days_ago") * 86400000L;
            row.put(field, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(at))).remove("days_ago");
        }
    }

    /** "2024-07-05 14:03:00" as the app shows its own messages: "05 Jul, 2024 02:03 PM". */
    private static String display(String stamp) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(stamp);
            return new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.ENGLISH).format(d);
        } catch (java.text.ParseException e) {
            return stamp;
        }
    }
}
