package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Leaves and approvals (endpoints.md §2.3, §2.4 pending homework, §2.15 requests).
 * "leaves": id, school_id, session_id, user_id (a student's id, or a staff user's), role_id (the
 * applicant's), student (true for a student's leave), start_date, end_date, is_full_day, reason,
 * status (0 pending, 1 approved, 2 rejected), admin_reason, decided_by, created_date.
 * "expense_requests" and "event_requests" (seeded: nothing in the app makes them): id, school_id,
 * session_id, requested_by, the request's own fields, status, created_date.
 * Homework waiting for approval: rows of "activities" with type_id 3 and status 3.
 */
final class ApprovalApi {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(Api api) {
        api.post("attendances/leave_apply", ApprovalApi::applyLeave);
        api.get("attendances/leave_list", ApprovalApi::leaveList);
        api.get("v1/leaves", ApprovalApi::pendingLeaves);
        api.post("v1/leaves/leave_approve", r -> decide(r, "leaves", r.intParam("master_id", 0), "ceo_id"));
        api.get("v1/expense_request", r -> pendingRequests(r, "expense_requests"));
        api.post("v1/expense_request/chage_status", r -> decide(r, "expense_requests", r.intParam("expense_request_id", 0), "approved_by"));
        api.get("v1/event_request", r -> pendingRequests(r, "event_requests"));
        api.post("v1/event_request/change_status", r -> decide(r, "event_requests", r.intParam("event_request_id", 0), "approved_by"));
        api.get("v1/activity/pendingHomeworks", ApprovalApi::pendingHomeworks);
        api.post("v1/activity/approveReject", r -> decide(r, "activities", r.intParam("activity_id", 0), "user_id"));
    }

    /**
     * Form user_id (a parent's child, else the applicant), role_id, start_date, end_date, reason,
     * is_full_day. Refused: bad or reversed dates, a blank reason, dates overlapping a leave of the
     * same person that is not rejected.
     */
    static JSONObject applyLeave(Req r) throws JSONException {
        boolean student = r.intParam("role_id", 0) == 5;
        int userId = r.intParam("user_id", 0);
        JSONObject who = r.store().find(student ? "students" : "users", userId);
        if (who == null || who.optInt("school_id") != r.school().getInt("id")) return Api.fail("User not found");
        LocalDate start, end;
        try {
            start = LocalDate.parse(r.param("start_date"));
            end = LocalDate.parse(r.param("end_date"));
        } catch (DateTimeParseException e) {
            return Api.fail("Select start date and end date");
        }
        if (end.isBefore(start)) return Api.fail("End date is before start date");
        if (r.param("reason").isBlank()) return Api.fail("Enter your reason");
        boolean overlaps = !r.store().select("leaves", l -> l.optBoolean("student") == student && l.optInt("user_id") == userId
                && l.optInt("status") != 2 && !end.isBefore(LocalDate.parse(l.optString("start_date")))
                && !start.isAfter(LocalDate.parse(l.optString("end_date")))).isEmpty();
        if (overlaps) return Api.fail("A leave is already applied for these dates");
        r.store().insert("leaves", Api.json("school_id", r.school().getInt("id"), "session_id", r.sessionId(),
                "user_id", userId, "role_id", r.intParam("role_id", 0), "student", student,
                "start_date", start.toString(), "end_date", end.toString(), "is_full_day", r.intParam("is_full_day", 1),
                "reason", r.param("reason").trim(), "status", 0, "admin_reason", "null",
                "created_date", LocalDateTime.now().format(STAMP)));
        return Api.ok(null, "Leave applied successfully");
    }

    /** GET user_id (a parent's child for role 5), role_id: that person's leaves of the session, newest first. */
    static JSONObject leaveList(Req r) throws JSONException {
        boolean student = r.intParam("role_id", 0) == 5;
        int userId = r.intParam("user_id", 0), session = r.sessionId();
        JSONArray out = new JSONArray();
        for (JSONObject l : newestFirst(r.store().select("leaves", l -> l.optBoolean("student") == student
                && l.optInt("user_id") == userId && l.optInt("session_id") == session))) {
            out.put(Api.json("date", l.getString("start_date") + "-" + l.getString("end_date"),
                    "leave_status", new String[]{"Pending", "Approved", "Rejected"}[l.getInt("status")],
                    "reason", l.getString("reason"), "admin_reason", l.getString("admin_reason")));
        }
        return Api.ok(out, "OK");
    }

    /**
     * GET user_id, role_id, type, last_sync_date, limit: the school's pending leaves of the session,
     * students' with type=2 (a teacher sees those of the classes they are class teacher of), else
     * staff's other than the approver's own.
     */
    static JSONObject pendingLeaves(Req r) throws JSONException {
        boolean student = r.intParam("type", 0) == 2;
        int school = r.school().getInt("id"), session = r.sessionId(), approver = r.intParam("user_id", 0);
        boolean teacher = r.intParam("role_id", 0) == 4;
        Store s = r.store();
        List<JSONObject> rows = s.select("leaves", l -> l.optInt("status") == 0 && l.optBoolean("student") == student
                && l.optInt("school_id") == school && l.optInt("session_id") == session
                && (student ? !teacher || classOf(s, l.optInt("user_id")).optInt("class_teacher_id") == approver
                : l.optInt("user_id") != approver));
        JSONArray out = new JSONArray();
        for (JSONObject l : page(r, rows)) {
            JSONObject who = s.find(student ? "students" : "users", l.getInt("user_id"));
            String name = student ? who.getString("first_name") + " " + who.getString("last_name") : who.getString("name");
            String forText = (student ? classOf(s, who.getInt("id")).getString("name") : who.optString("designation"))
                    + ": " + l.getString("start_date") + " to " + l.getString("end_date")
                    + (l.getInt("is_full_day") == 2 ? " (half day)" : " (full day)");
            out.put(Api.json("id", l.getInt("id"), "name", name, "reason", l.getString("reason"), "leave_request_for", forText,
                    "role_id", l.getInt("role_id"), "user_id", l.getInt("user_id"),
                    "apply_date", l.getString("created_date").substring(0, 10), "created_date", l.getString("created_date")));
        }
        return Api.ok(Api.json("no_of_pages", pages(rows.size(), r), "leaves", out), "OK");
    }

    /** GET last_sync_date, limit: the school's pending rows of the table in the session, as stored. */
    static JSONObject pendingRequests(Req r, String table) throws JSONException {
        List<JSONObject> rows = pendingOfSchool(r, table, row -> row.optInt("status") == 0);
        JSONArray out = new JSONArray();
        for (JSONObject row : page(r, rows)) {
            JSONObject o = new JSONObject(row.toString());
            o.remove("status");
            out.put(o);
        }
        return Api.ok(Api.json("no_of_pages", pages(rows.size(), r), "lists", out), "OK");
    }

    /** GET session_id: the school's homework waiting for approval, as activity objects with status 3. */
    static JSONObject pendingHomeworks(Req r) throws JSONException {
        List<JSONObject> rows = pendingOfSchool(r, "activities", a -> a.optInt("type_id") == 3 && a.optInt("status") == 3);
        JSONArray out = new JSONArray();
        for (JSONObject a : page(r, rows)) {
            out.put(ActivityApi.toJson(r, a, r.intParam("user_id", 0), r.intParam("role_id", 0)).put("status", 3));
        }
        return Api.ok(Api.json("no_of_pages", pages(rows.size(), r), "activity_lists", out), "OK");
    }

    /**
     * Sets status (1 approved, 2 rejected), the reason and who decided on a pending row of the
     * request's school. Refused: any other status, an unknown row, one already decided.
     */
    static JSONObject decide(Req r, String table, int id, String byParam) throws JSONException {
        int status = r.intParam("status", 0);
        if (status != 1 && status != 2) return Api.fail("Invalid status");
        JSONObject row = r.store().find(table, id);
        if (row == null || ActivityApi.schoolOf(r.store(), row) != r.school().getInt("id")) return Api.fail("Request not found");
        if (row.optInt("status") != (table.equals("activities") ? 3 : 0)) return Api.fail("This request is already " + (row.optInt("status") == 1 ? "approved" : "rejected"));
        row.put("status", status).put("admin_reason", r.param("reason").isEmpty() ? "null" : r.param("reason")).put("decided_by", r.param(byParam));
        return Api.ok(null, status == 1 ? "Approved successfully" : "Rejected successfully");
    }

    private static List<JSONObject> pendingOfSchool(Req r, String table, Predicate<JSONObject> test) {
        int school = r.school().optInt("id"), session = r.sessionId();
        return r.store().select(table, row -> test.test(row) && ActivityApi.schoolOf(r.store(), row) == school
                && row.optInt("session_id", session) == session);
    }

    private static JSONObject classOf(Store s, int studentId) {
        JSONObject st = s.find("students", studentId);
        JSONObject cls = st == null ? null : s.find("class_sections", st.optInt("class_section_id"));
        return cls == null ? new JSONObject() : cls;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> rows) {
        rows.sort(Comparator.comparing((JSONObject o) -> o.optString("created_date")).reversed());
        return rows;
    }

    /** The rows older than the last_sync_date cursor, newest first, at most limit (default 15). */
    static List<JSONObject> page(Req r, List<JSONObject> rows) {
        String cursor = r.param("last_sync_date");
        List<JSONObject> older = newestFirst(rows).stream()
                .filter(o -> cursor.isEmpty() || o.optString("created_date").compareTo(cursor) < 0).toList();
        return older.subList(0, Math.min(older.size(), r.intParam("limit", 15)));
    }

    static int pages(int count, Req r) {
        int limit = Math.max(1, r.intParam("limit", 15));
        return (count + limit - 1) / limit;
    }
}
