package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Class sections, papers, exam categories, the exam schedule, marks and skills (endpoints.md §2.1,
 * §2.7). Seed (data/exams.json): exam_categories {id, school_id, name, max_mark, min_mark},
 * exam_schedules {exam_category_id, class_section_id, session_id, paper_id, schedule_date, time},
 * skills {id, school_id, name, category, type}. Written: exam_marks (one row per student, paper,
 * exam and session) and student_skills (one row per student, skill and session); the parent's
 * results are read from them.
 */
final class ExamApi {
    static void register(Api api) {
        api.get("ClassSections", ExamApi::classSections);
        api.get("ClassSections/classSectionPapers", ExamApi::papers);
        api.get("v1/exam_category", ExamApi::categories);
        api.get("ExamSchedule/examScheduleListV2", ExamApi::schedule);
        api.post("exam/getStudentListV2", ExamApi::studentList);
        api.post("examMarks/addUserMarksV2", ExamApi::addMarks);
        api.post("examMarks/getStudentSkills", ExamApi::skills);
        api.post("examMarks/addStudentSkills", ExamApi::addSkills);
        api.get("exam_marks/get_student_marks", ExamApi::studentMarks);
    }

    /** A teacher's own classes (module_type 1: those where the teacher is class teacher); everyone else the school's. */
    static JSONObject classSections(Req r) throws JSONException {
        JSONObject u = r.user();
        JSONArray out = new JSONArray();
        if (u != null && u.optInt("role_id") == 4) {
            JSONArray taught = u.optJSONArray("class_sections");
            for (int i = 0; taught != null && i < taught.length(); i++) {
                JSONObject cs = r.store().find("class_sections", taught.getJSONObject(i).getInt("id"));
                if (r.intParam("module_type", 0) == 1 && cs.optInt("class_teacher_id") != u.getInt("id")) continue;
                out.put(AccountApi.classSection(r.store(), cs, taught.getJSONObject(i).getJSONArray("papers"), u.getInt("id")));
            }
        } else {
            for (JSONObject cs : r.store().select("class_sections", c -> c.optInt("school_id") == r.school().optInt("id"))) {
                out.put(AccountApi.classSection(r.store(), cs, cs.getJSONArray("papers"), u == null ? 0 : u.getInt("id")));
            }
        }
        return Api.ok(out, "OK");
    }

    static JSONObject papers(Req r) throws JSONException {
        JSONObject cs = classSection(r);
        if (cs == null) return Api.fail("Class section not found");
        JSONArray out = new JSONArray(), ids = cs.getJSONArray("papers");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject p = r.store().find("papers", ids.getInt(i));
            out.put(Api.json("id", p.getInt("id"), "name", p.getString("name")));
        }
        return Api.ok(out, "OK");
    }

    static JSONObject categories(Req r) throws JSONException {
        JSONObject cs = classSection(r);
        if (cs == null) return Api.fail("Class section not found");
        JSONArray out = new JSONArray();
        for (JSONObject c : categoriesOf(r, cs)) out.put(Api.json("id", c.getInt("id"), "name", c.getString("name")));
        return Api.ok(out, "OK");
    }

    /** One entry per exam of the class's school that has papers scheduled for the class in the session. */
    static JSONObject schedule(Req r) throws JSONException {
        JSONObject cs = classSection(r);
        if (cs == null) return Api.fail("Class section not found");
        int session = r.sessionId();
        JSONArray out = new JSONArray();
        for (JSONObject c : categoriesOf(r, cs)) {
            JSONArray rows = new JSONArray();
            for (JSONObject s : r.store().select("exam_schedules", s -> s.optInt("exam_category_id") == c.optInt("id")
                    && s.optInt("class_section_id") == cs.optInt("id") && s.optInt("session_id") == session)) {
                rows.put(Api.json("subject", r.store().find("papers", s.getInt("paper_id")).getString("name"),
                        "schedule_date", s.getString("schedule_date"), "time", s.getString("time")));
            }
            if (rows.length() > 0) out.put(Api.json("categoryName", c.getString("name"), "ExamSchedule", rows));
        }
        return Api.ok(out, "OK");
    }

    /** The class's students with their stored marks; empty for a teacher who does not teach the paper there. */
    static JSONObject studentList(Req r) throws JSONException {
        JSONObject cs = classSection(r), c = r.store().find("exam_categories", r.intParam("exam_category_id", 0));
        if (cs == null || c == null) return Api.fail("Class section or exam not found");
        JSONArray out = new JSONArray();
        if (!mayEnter(r, cs)) return Api.ok(out, "OK");
        for (JSONObject st : r.store().select("students", s -> s.optInt("class_section_id") == cs.optInt("id"))) {
            JSONObject m = mark(r, st.getInt("id"));
            out.put(Api.json("id", st.getInt("id"), "student_session_id", st.getInt("id"), "avatar", r.url(st.optString("image")),
                    "name", st.getString("first_name") + " " + st.getString("last_name"), "roll_no", st.getString("roll_no"),
                    "reg_no", st.optString("reg_no"), "class_section_id", cs.getInt("id"), "editable", 1,
                    "max_mark", c.getInt("max_mark"), "min_mark", c.getInt("min_mark"),
                    "exam_mark_id", m == null ? 0 : m.getInt("id"),
                    "obtained_mark_info", m == null || m.isNull("obtained_mark") ? -1 : m.getDouble("obtained_mark"),
                    "present_status", m == null ? "" : m.getString("present_status"),
                    "obtained_grade", m == null ? "" : m.getString("obtained_grade"),
                    "marksheet_remarks", m == null ? "" : m.getString("marksheet_remarks"),
                    "promoted_remarks", m == null ? "" : m.getString("promoted_remarks"),
                    "total_attendance", m == null ? "" : m.getString("total_attendance"),
                    "total_working_days", m == null ? "" : m.getString("total_working_days"),
                    "isUpdateRemarks", 1, "isUpdateSkills", 1));
        }
        return Api.ok(out, "OK");
    }

    /** Stores each Users[i] row for the exam and paper of ExamInfo; a mark above max_mark refuses the whole form. */
    static JSONObject addMarks(Req r) throws JSONException {
        JSONObject cs = r.store().find("class_sections", r.intParam("ExamInfo[class_section_id]", 0));
        JSONObject c = r.store().find("exam_categories", r.intParam("ExamInfo[exam_category_id]", 0));
        JSONObject teacher = r.store().find("users", r.intParam("ExamInfo[teacher_id]", 0));
        if (cs == null || c == null || teacher == null) return Api.fail("Class section, exam or teacher not found");
        if (!mayEnter(teacher, cs, r.intParam("ExamInfo[paper_id]", 0))) return Api.fail("You have not assigned for this exam");
        int session = r.store().find("sessions", r.intParam("ExamInfo[session_id]", 0)) == null ? r.school().getInt("session_id") : r.intParam("ExamInfo[session_id]", 0);
        for (int i = 0; !r.param("Users[" + i + "][student_session_id]").isEmpty(); i++) {
            String mark = r.param("Users[" + i + "][obtained_mark]");
            if (!mark.isEmpty() && Double.parseDouble(mark) > c.getInt("max_mark")) return Api.fail("Marks can not be more than " + c.getInt("max_mark"));
        }
        for (int i = 0; !r.param("Users[" + i + "][student_session_id]").isEmpty(); i++) {
            String p = "Users[" + i + "][";
            int student = r.intParam(p + "student_session_id]", 0);
            JSONObject st = r.store().find("students", student);
            if (st == null || st.optInt("class_section_id") != cs.optInt("id")) continue;
            JSONObject m = markOf(r, student, session, c.getInt("id"), r.intParam("ExamInfo[paper_id]", 0));
            if (m == null) m = r.store().insert("exam_marks", Api.json("student_session_id", student, "session_id", session,
                    "exam_category_id", c.getInt("id"), "paper_id", r.intParam("ExamInfo[paper_id]", 0), "class_section_id", cs.getInt("id")));
            String mark = r.param(p + "obtained_mark]");
            m.put("obtained_mark", mark.isEmpty() ? JSONObject.NULL : (Object) Double.parseDouble(mark)).put("teacher_id", teacher.getInt("id"));
            for (String k : new String[]{"present_status", "obtained_grade", "marksheet_remarks", "promoted_remarks", "total_attendance", "total_working_days"}) {
                m.put(k, r.param(p + k + "]"));
            }
        }
        return Api.ok(null, "Marks saved successfully");
    }

    /** The school's skills with the grade stored for the student in the session ("" when none). */
    static JSONObject skills(Req r) throws JSONException {
        JSONObject st = r.store().find("students", r.intParam("student_session_id", 0));
        if (st == null) return Api.fail("Student not found");
        int session = r.sessionId();
        JSONArray out = new JSONArray();
        for (JSONObject sk : r.store().select("skills", s -> s.optInt("school_id") == st.optInt("school_id"))) {
            JSONObject g = skillOf(r, st.getInt("id"), session, sk.getInt("id"));
            out.put(Api.json("id", sk.getInt("id"), "name", sk.getString("name"), "skillsCategory", sk.getString("category"),
                    "type", sk.getString("type"), "obtained_grade", g == null ? "" : g.getString("obtained_grade")));
        }
        return Api.ok(out, "OK");
    }

    static JSONObject addSkills(Req r) throws JSONException {
        JSONObject st = r.store().find("students", r.intParam("student_session_id", 0));
        if (st == null) return Api.fail("Student not found");
        int session = r.sessionId();
        for (int i = 0; !r.param("skills_info[" + i + "][id]").isEmpty(); i++) {
            int skill = r.intParam("skills_info[" + i + "][id]", 0);
            if (r.store().find("skills", skill) == null) return Api.fail("Skill not found");
            JSONObject g = skillOf(r, st.getInt("id"), session, skill);
            if (g == null) g = r.store().insert("student_skills", Api.json("student_session_id", st.getInt("id"), "session_id", session, "skill_id", skill));
            g.put("obtained_grade", r.param("skills_info[" + i + "][obtained_grade]"));
        }
        return Api.ok(null, "Skills updated successfully");
    }

    /**
     * One entry per exam with stored marks for the student (a row per paper of the class), then one
     * "Skills" entry with the graded skills (marks null, the grade as entered).
     */
    static JSONObject studentMarks(Req r) throws JSONException {
        JSONObject st = r.store().find("students", r.intParam("student_session_id", 0));
        if (st == null) return Api.fail("Student not found");
        JSONObject cs = r.store().find("class_sections", st.getInt("class_section_id"));
        int session = r.sessionId(), id = st.getInt("id");
        JSONArray out = new JSONArray(), papers = cs.getJSONArray("papers");
        for (JSONObject c : categoriesOf(r, cs)) {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < papers.length(); i++) {
                JSONObject m = markOf(r, id, session, c.getInt("id"), papers.getInt(i));
                if (m == null) continue;
                rows.put(Api.json("paper_name", r.store().find("papers", papers.getInt(i)).getString("name"), "max_mark", c.getInt("max_mark"),
                        "obtained_marks", m.isNull("obtained_mark") ? JSONObject.NULL : mark(m.getDouble("obtained_mark")), "grade", m.getString("obtained_grade")));
            }
            if (rows.length() > 0) out.put(Api.json("exam_name", c.getString("name"), "result", rows));
        }
        JSONArray skills = new JSONArray();
        for (JSONObject g : r.store().select("student_skills", g -> g.optInt("student_session_id") == id && g.optInt("session_id") == session
                && !g.optString("obtained_grade").isEmpty())) {
            skills.put(Api.json("paper_name", r.store().find("skills", g.getInt("skill_id")).getString("name"), "max_mark", 0,
                    "obtained_marks", JSONObject.NULL, "grade", g.getString("obtained_grade")));
        }
        if (skills.length() > 0) out.put(Api.json("exam_name", "Skills", "result", skills));
        return Api.ok(out, "OK");
    }

    private static JSONObject classSection(Req r) {
        return r.store().find("class_sections", r.intParam("class_section_id", 0));
    }

    private static List<JSONObject> categoriesOf(Req r, JSONObject cs) {
        return r.store().select("exam_categories", c -> c.optInt("school_id") == cs.optInt("school_id"));
    }

    /** Staff and the CEO enter any paper; a teacher only a paper taught in that class. */
    private static boolean mayEnter(Req r, JSONObject cs) {
        JSONObject u = r.user();
        return u != null && mayEnter(u, cs, r.intParam("paper_id", 0));
    }

    private static boolean mayEnter(JSONObject u, JSONObject cs, int paper) {
        if (u.optInt("role_id") != 4) return u.optInt("role_id") != 5 && u.optInt("role_id") != 17;
        JSONArray taught = u.optJSONArray("class_sections");
        for (int i = 0; taught != null && i < taught.length(); i++) {
            JSONObject t = taught.optJSONObject(i);
            JSONArray papers = t.optJSONArray("papers");
            for (int j = 0; t.optInt("id") == cs.optInt("id") && papers != null && j < papers.length(); j++) {
                if (papers.optInt(j) == paper) return true;
            }
        }
        return false;
    }

    private static JSONObject mark(Req r, int student) {
        return markOf(r, student, r.sessionId(), r.intParam("exam_category_id", 0), r.intParam("paper_id", 0));
    }

    private static JSONObject markOf(Req r, int student, int session, int category, int paper) {
        List<JSONObject> m = r.store().select("exam_marks", x -> x.optInt("student_session_id") == student && x.optInt("session_id") == session
                && x.optInt("exam_category_id") == category && x.optInt("paper_id") == paper);
        return m.isEmpty() ? null : m.get(0);
    }

    private static JSONObject skillOf(Req r, int student, int session, int skill) {
        List<JSONObject> g = r.store().select("student_skills", x -> x.optInt("student_session_id") == student
                && x.optInt("session_id") == session && x.optInt("skill_id") == skill);
        return g.isEmpty() ? null : g.get(0);
    }

    /** Whole marks without ".0": 45.0 is "45", 45.5 stays "45.5". */
    private static String mark(double m) {
        return m == Math.rint(m) ? String.valueOf((long) m) : String.valueOf(m);
    }
}
