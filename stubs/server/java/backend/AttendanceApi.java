package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Attendance (endpoints.md §2.2): reports, school-wide months, day counts, the lists to mark and
 * the marking itself, by a teacher or by the school's administration. One row of "attendances" is
 * one person on one date (and class period, time_slot_id, 0 when none): user_id (a student's id
 * or a staff user's id), school_id, session_id, class_section_id (students), date, time_slot_id,
 * status P|A|L|NM, is_full_day (the leave type index, -1 when none), time, created_by.
 * Seed rows come from "attendance_seed" patterns: character i is the status i+1 days before today
 * (P, A, L full-day leave, h half-day leave, p preparation leave, N not marked, '.' nothing);
 * Sundays and the school's "holidays" ({school_id, days_ago, reason}) are skipped.
 */
final class AttendanceApi {
    /** Staff whose attendance the administration takes: teachers, staff roles and the visitor desk. */
    private static final List<Integer> STAFF = List.of(4, 17, 2, 3, 8, 9, 20, 22, 25, 26, 39);

    static void register(Api api) {
        api.get("attendances/viewV2/{id}", AttendanceApi::view);
        api.get("v1/attendances/listv2", AttendanceApi::schoolMonths);
        api.get("principal/attendances/attendance_count", AttendanceApi::count);
        api.get("attendances/userListsV2", r -> studentList(r, true));
        api.get("principal/attendances/user_listsV2", r -> studentList(r, false));
        api.get("principal/attendances/staff_listsV2", AttendanceApi::staffList);
        api.post("Attendances/takeStudentAttendance", AttendanceApi::teacherTake);
        api.post("principal/attendances/take_student_attendance", r -> adminTake(r, true));
        api.post("principal/attendances/take_staff_attendance", r -> adminTake(r, false));
    }

    /** The person's report for the session, by month, with the session's totals (optionally one class period). */
    static JSONObject view(Req r) throws JSONException {
        Store s = r.store();
        int id = Req.toInt(r.pathParam(0), 0), slot = r.intParam("time_slot_id", 0), session = r.sessionId();
        JSONObject person = person(s, id);
        if (person == null) return Api.fail("No such user");
        Map<YearMonth, List<JSONObject>> months = new TreeMap<>();
        for (JSONObject a : rows(s)) {
            if (a.optInt("user_id") == id && a.optInt("session_id") == session && (slot == 0 || a.optInt("time_slot_id") == slot)
                    && !a.optString("status").equals("NM")) {
                months.computeIfAbsent(YearMonth.from(LocalDate.parse(a.getString("date"))), m -> new ArrayList<>()).add(a);
            }
        }
        JSONArray data = new JSONArray(), report = new JSONArray();
        List<JSONObject> all = new ArrayList<>();
        for (Map.Entry<YearMonth, List<JSONObject>> m : months.entrySet()) {
            String name = m.getKey().getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
            JSONArray at = new JSONArray();
            for (JSONObject a : m.getValue()) at.put(Api.json("date", a.getString("date"), "reason", reason(s, a), "status", code(a)));
            for (JSONObject h : s.select("holidays", h -> h.optInt("school_id") == person.optInt("school_id"))) {
                LocalDate d = LocalDate.now().minusDays(h.optInt("days_ago"));
                if (YearMonth.from(d).equals(m.getKey())) at.put(Api.json("date", d.toString(), "reason", h.optString("reason"), "status", "H"));
            }
            data.put(percents(m.getValue(), "hl_per").put("month", name).put("year", m.getKey().getYear()).put("AT", at));
            report.put(percents(m.getValue(), "hl_per").put("month", name));
            all.addAll(m.getValue());
        }
        JSONObject year = percents(all, "hl_per").put("session", sessionName(s, session)).put("monthReport", report);
        return Api.ok(Api.json("ATData", data, "yearlyData", year), "OK");
    }

    /** GET role_id 6 (students) or 4 (staff): the school's percentages by month of the session. */
    static JSONObject schoolMonths(Req r) throws JSONException {
        Store s = r.store();
        int school = r.school().getInt("id"), session = r.sessionId();
        boolean students = r.intParam("role_id", 6) == 6;
        Map<YearMonth, List<JSONObject>> months = new TreeMap<>();
        for (JSONObject a : rows(s)) {
            if (a.optInt("school_id") == school && a.optInt("session_id") == session && isStudent(s, a.optInt("user_id")) == students
                    && !a.optString("status").equals("NM")) {
                months.computeIfAbsent(YearMonth.from(LocalDate.parse(a.getString("date"))), m -> new ArrayList<>()).add(a);
            }
        }
        JSONArray lists = new JSONArray();
        for (Map.Entry<YearMonth, List<JSONObject>> m : months.entrySet()) {
            lists.put(percents(m.getValue(), "lh_per").put("month", m.getKey().getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)));
        }
        return Api.ok(Api.json("session", sessionName(s, session), "lists", lists), "OK");
    }

    /** GET [type=2][&date]: the day's totals with one row per staff member (type 2) or per class. */
    static JSONObject count(Req r) throws JSONException {
        Store s = r.store();
        JSONObject school = r.school();
        String date = r.param("date").isEmpty() ? LocalDate.now().toString() : r.param("date");
        int[] total = new int[4];
        JSONObject result = Api.json("current_date", date);
        JSONArray list = new JSONArray();
        if (r.intParam("type", 0) == 2) {
            for (JSONObject u : staff(s, school.getInt("id"))) {
                JSONObject a = find(s, u.getInt("id"), date, 0);
                tally(a, total);
                String[] name = u.getString("name").split(" ", 2);
                list.put(Api.json("first_name", name[0], "last_name", name.length > 1 ? name[1] : "", "mobile_no", u.optString("mobile_no"),
                        "image_url", r.url(u.optString("avatar")), "time", a == null ? "" : a.optString("time"),
                        "attendance_status", a == null ? "" : code(a), "attendance_time", a == null ? "" : a.optString("time")));
            }
            result.put("staff_info", list);
        } else {
            for (JSONObject cs : s.select("class_sections", c -> c.optInt("school_id") == school.optInt("id"))) {
                int[] c = new int[4];
                for (JSONObject a : rows(s)) {
                    if (a.optInt("class_section_id") == cs.getInt("id") && a.optString("date").equals(date)) tally(a, c);
                }
                for (int i = 0; i < 4; i++) total[i] += c[i];
                list.put(Api.json("class_name", cs.getString("class_name"), "section_name", cs.getString("section_name"),
                        "p_count", c[0], "a_count", c[1], "l_count", c[2], "hl_count", c[3]));
            }
            result.put("student_info", list);
        }
        return Api.ok(result.put("total", Api.json("total_p_count", total[0], "total_a_count", total[1],
                "total_l_count", total[2], "total_hl_count", total[3])), "OK");
    }

    /**
     * GET user_id, class_section_id, attendance_date[, time_slot_id]: the class's students with the
     * day's marks. A teacher must be its class teacher, and a school taking attendance by class period
     * needs one of its periods; the administration lists any class of its school.
     */
    static JSONObject studentList(Req r, boolean teacher) throws JSONException {
        Store s = r.store();
        int cs = r.intParam("class_section_id", 0), slot = teacher ? r.intParam("time_slot_id", 0) : 0;
        String error = checkTaker(r, r.user(), teacher, cs, slot, r.param("attendance_date"));
        if (error != null) return Api.fail(error);
        JSONArray list = new JSONArray();
        for (JSONObject st : s.select("students", st -> st.optInt("class_section_id") == cs)) {
            JSONObject a = find(s, st.getInt("id"), r.param("attendance_date"), slot);
            list.put(Api.json("student_id", st.getInt("id"), "student_sessin_map_id", st.getInt("id"), "session_id", r.sessionId(),
                    "class_section_id", cs, "avatar", r.url(st.optString("image")), "name", st.getString("first_name") + " " + st.getString("last_name"),
                    "f_name", st.optString("father_name"), "roll_no", st.optString("roll_no"), "reg_no", st.optString("reg_no"),
                    "is_full_day", a == null ? -1 : a.optInt("is_full_day", -1), "attendance_status", a == null ? "" : code(a)));
        }
        return Api.ok(Api.json("is_previous", 1, "is_previous_edit", 1, teacher ? "studentList" : "userList", list), "OK");
    }

    /** GET user_id, attendance_date: the school's staff with the day's marks, for the administration. */
    static JSONObject staffList(Req r) throws JSONException {
        Store s = r.store();
        String error = checkTaker(r, r.user(), false, -1, 0, r.param("attendance_date"));
        if (error != null) return Api.fail(error);
        JSONArray list = new JSONArray();
        for (JSONObject u : staff(s, r.user().getInt("school_id"))) {
            JSONObject a = find(s, u.getInt("id"), r.param("attendance_date"), 0);
            list.put(Api.json("staff_id", u.getInt("id"), "name", u.getString("name"), "avatar", r.url(u.optString("avatar")),
                    "mobile_no", u.optString("mobile_no"), "role_name", u.optString("designation"),
                    "is_full_day", a == null ? -1 : a.optInt("is_full_day", -1), "attendance_status", a == null ? "" : code(a)));
        }
        return Api.ok(Api.json("is_previous", 1, "is_previous_edit", 1, "userList", list), "OK");
    }

    /** POST by a teacher: created_by, class_section_id, attendance_date, attendance_time, [attendance_type = period], studentInfo[i][...]. */
    static JSONObject teacherTake(Req r) throws JSONException {
        Store s = r.store();
        JSONObject by = s.find("users", r.intParam("created_by", 0));
        int cs = r.intParam("class_section_id", 0), slot = r.intParam("attendance_type", 0);
        String date = r.param("attendance_date"), error = checkTaker(r, by, true, cs, slot, date);
        if (error != null) return Api.fail(error);
        List<JSONObject> marks = new ArrayList<>();
        for (int i = 0; !r.param("studentInfo[" + i + "][student_session_id]").isEmpty(); i++) {
            String k = "studentInfo[" + i + "]";
            JSONObject st = s.find("students", r.intParam(k + "[student_session_id]", 0));
            if (st == null || st.optInt("class_section_id") != cs) return Api.fail("A student is not in this class");
            marks.add(Api.json("user_id", st.getInt("id"), "class_section_id", cs, "date", date, "time_slot_id", slot,
                    "status", r.param(k + "[attendance_status]"), "is_full_day", r.intParam(k + "[is_full_day]", -1), "time", r.param("attendance_time")));
        }
        return save(r, marks, by);
    }

    /** POST by the administration: data[i][...] for students (each names its class) or for staff (dated today). */
    static JSONObject adminTake(Req r, boolean students) throws JSONException {
        Store s = r.store();
        List<JSONObject> marks = new ArrayList<>();
        JSONObject by = null;
        for (int i = 0; !r.param("data[" + i + "][attendance_status]").isEmpty(); i++) {
            String k = "data[" + i + "]";
            by = s.find("users", r.intParam(k + "[created_by]", 0));
            int id = r.intParam(k + (students ? "[student_session_id]" : "[user_id]"), 0);
            JSONObject who = s.find(students ? "students" : "users", id);
            int cs = students ? r.intParam(k + "[class_section_id]", 0) : 0;
            String error = checkTaker(r, by, false, students ? cs : -1, 0, r.param(k + "[attendence_date]"));
            if (error != null) return Api.fail(error);
            if (who == null || who.optInt("school_id") != by.optInt("school_id") || (students ? who.optInt("class_section_id") != cs : !STAFF.contains(who.optInt("role_id")))) {
                return Api.fail(students ? "A student is not in this class" : "A staff member is not of this school");
            }
            marks.add(Api.json("user_id", id, "class_section_id", cs, "date", r.param(k + "[attendence_date]"), "time_slot_id", 0,
                    "status", r.param(k + "[attendance_status]"), "is_full_day", r.intParam(k + "[is_full_day]", -1), "time", r.param(k + "[attendance_time]")));
        }
        return save(r, marks, by);
    }

    /** Checks the marks' statuses, then stores each one over any earlier mark of that person, date and period. */
    private static JSONObject save(Req r, List<JSONObject> marks, JSONObject by) throws JSONException {
        if (marks.isEmpty()) return Api.fail("No attendance to save");
        for (JSONObject m : marks) {
            if (!List.of("P", "A", "L", "NM").contains(m.getString("status"))) return Api.fail("Unknown attendance status " + m.getString("status"));
        }
        Store s = r.store();
        for (JSONObject m : marks) {
            JSONObject row = find(s, m.getInt("user_id"), m.getString("date"), m.getInt("time_slot_id"));
            if (row == null) row = s.insert("attendances", new JSONObject());
            for (Iterator<String> k = m.keys(); k.hasNext(); ) {
                String key = k.next();
                row.put(key, m.get(key));
            }
            if (!m.getString("status").equals("L")) row.put("is_full_day", -1);
            row.put("school_id", by.getInt("school_id")).put("session_id", r.sessionId()).put("created_by", by.getInt("id"));
        }
        return Api.ok(null, "Attendance saved for " + marks.size() + (marks.size() == 1 ? " person" : " people"));
    }

    /**
     * Why this user may not list or mark this class (cs -1: the staff) on this date, or null: a
     * teacher must be the class teacher, and in a school that takes attendance by class period name one
     * of its periods; the administration's roles may mark anyone of their school; no future dates.
     */
    private static String checkTaker(Req r, JSONObject by, boolean teacher, int cs, int slot, String date) throws JSONException {
        if (by == null) return "User not found";
        if (teacher) {
            if (by.optInt("role_id") != 4) return "Only teachers take class attendance";
            JSONObject c = r.store().find("class_sections", cs);
            if (c == null || c.optInt("class_teacher_id") != by.getInt("id")) return "You do not take attendance of this class";
            JSONObject school = r.store().find("schools", by.getInt("school_id"));
            JSONObject period = r.store().find("time_slots", slot);
            if (school.optInt("attendance_type") == 2 && (period == null || period.optInt("school_id") != school.optInt("id"))) {
                return "Choose a class period";
            }
        } else {
            if (!AccountApi.STAFF_ROLES.contains(by.optInt("role_id"))) return "Only the school administration takes this attendance";
            JSONObject c = r.store().find("class_sections", cs);
            if (cs != -1 && (c == null || c.optInt("school_id") != by.optInt("school_id"))) return "Class not found";
        }
        try {
            if (LocalDate.parse(date).isAfter(LocalDate.now())) return "Attendance cannot be taken for a future date";
        } catch (DateTimeParseException e) {
            return "Invalid attendance date";
        }
        return null;
    }

    /** The attendance rows, after turning any seed pattern not yet seen into dated rows. */
    static List<JSONObject> rows(Store s) throws JSONException {
        for (JSONObject seed : s.select("attendance_seed", x -> !x.optBoolean("expanded"))) {
            seed.put("expanded", true);
            int id = seed.getInt("user_id");
            JSONObject who = person(s, id);
            String pattern = seed.getString("pattern");
            for (int i = 0; i < pattern.length(); i++) {
                LocalDate d = LocalDate.now().minusDays(i + 1);
                char c = pattern.charAt(i);
                int school = who.getInt("school_id"), days = i + 1;
                if (c == '.' || d.getDayOfWeek() == DayOfWeek.SUNDAY
                        || !s.select("holidays", h -> h.optInt("school_id") == school && h.optInt("days_ago") == days).isEmpty()) continue;
                String status = c == 'N' ? "NM" : c == 'h' || c == 'p' ? "L" : String.valueOf(c);
                s.insert("attendances", Api.json("user_id", id, "school_id", school, "session_id", s.find("schools", school).getInt("session_id"),
                        "class_section_id", who.optInt("class_section_id"), "date", d.toString(), "time_slot_id", seed.optInt("time_slot_id"),
                        "status", status, "is_full_day", c == 'h' ? 0 : c == 'p' ? 3 : c == 'L' ? 1 : -1, "time", "09:00", "created_by", 0));
            }
        }
        return s.list("attendances");
    }

    /** The code the app shows: a leave is HL when half a day (leave types 0, 5, 6), PL when for preparation (3). */
    static String code(JSONObject a) {
        String status = a.optString("status");
        int type = a.optInt("is_full_day", -1);
        if (!status.equals("L")) return status;
        return type == 0 || type == 5 || type == 6 ? "HL" : type == 3 ? "PL" : "L";
    }

    /** For a leave, the reason of the person's approved leave request covering that day; otherwise "". */
    private static String reason(Store s, JSONObject a) {
        String date = a.optString("date");
        for (JSONObject l : s.select("leaves", l -> l.optInt("user_id") == a.optInt("user_id") && l.optInt("status") == 1)) {
            if (a.optString("status").equals("L") && date.compareTo(l.optString("start_date")) >= 0 && date.compareTo(l.optString("end_date")) <= 0) {
                return l.optString("reason");
            }
        }
        return "";
    }

    /** Present, absent, leave and half-leave shares in percent (one decimal), half leave under the given key. */
    private static JSONObject percents(List<JSONObject> rows, String halfKey) throws JSONException {
        int[] c = new int[4];
        for (JSONObject a : rows) tally(a, c);
        int total = c[0] + c[1] + c[2] + c[3];
        Object[] p = new Object[4];
        for (int i = 0; i < 4; i++) {
            double v = total == 0 ? 0 : Math.round(c[i] * 1000.0 / total) / 10.0;
            p[i] = v == Math.rint(v) ? (Object) (int) v : (Object) v;
        }
        return Api.json("p_per", p[0], "a_per", p[1], "l_per", p[2], halfKey, p[3]);
    }

    /** Adds one row to the present, absent, leave and half-leave counts (not-marked rows count nowhere). */
    private static void tally(JSONObject a, int[] counts) {
        if (a == null) return;
        String code = code(a);
        int i = code.equals("P") ? 0 : code.equals("A") ? 1 : code.equals("HL") ? 3 : code.startsWith("NM") ? -1 : 2;
        if (i >= 0) counts[i]++;
    }

    private static JSONObject find(Store s, int userId, String date, int slot) throws JSONException {
        for (JSONObject a : rows(s)) {
            if (a.optInt("user_id") == userId && a.optString("date").equals(date) && a.optInt("time_slot_id") == slot) return a;
        }
        return null;
    }

    private static List<JSONObject> staff(Store s, int school) {
        return s.select("users", u -> u.optInt("school_id") == school && STAFF.contains(u.optInt("role_id")));
    }

    private static JSONObject person(Store s, int id) {
        return isStudent(s, id) ? s.find("students", id) : s.find("users", id);
    }

    private static boolean isStudent(Store s, int id) {
        return s.find("students", id) != null;
    }

    private static String sessionName(Store s, int session) {
        JSONObject row = s.find("sessions", session);
        return row == null ? "" : row.optString("name");
    }
}
