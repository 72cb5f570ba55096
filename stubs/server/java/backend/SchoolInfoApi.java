/*
 * Registers handlers for school info, gallery, birthday, timetable and syllabus routes on Api,
 * each of which reads its inputs from Req, picks rows from the shared Store with select, find or
 * first, and follows their ids into users, papers, class_sections and time_slots. Most handlers
 * also filter rows by the requesting school's id. Stored file paths are turned into absolute URLs
 * with Req.url before being answered. Results are wrapped with Api.ok, or Api.fail when a required
 * row or parameter is missing. classSection lets a route accept either a class section id or a
 * student's id.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * School information, the photo gallery, birthdays, the timetable and the syllabus
 * (endpoints.md §2.8, §2.13), from data/schoolinfo.json: school_info (about_us, images),
 * gallery_events and gallery_photos, timetable_periods (class section, day, time slot, paper,
 * teacher) and syllabi (class section, paper, url). Files are relative paths on this server.
 */
final class SchoolInfoApi {
    static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    static void register(Api api) {
        api.get("schoolInfo", SchoolInfoApi::schoolInfo);
        api.get("gallery", SchoolInfoApi::gallery);
        api.get("gallery/gallery_list/{event}", SchoolInfoApi::galleryList);
        api.post("users/studentBirthdays", SchoolInfoApi::birthdays);
        api.get("time_table/time_table_list", SchoolInfoApi::timetable);
        api.get("syllabus", SchoolInfoApi::studentSyllabus);
        api.get("syllabus/syllabus", SchoolInfoApi::syllabusList);
    }

    static JSONObject schoolInfo(Req r) throws JSONException {
        JSONObject info = r.store().first("school_info", "school_id", r.school().getInt("id"));
        if (info == null) return Api.fail("School information not found");
        JSONArray images = new JSONArray(), stored = info.getJSONArray("images");
        for (int i = 0; i < stored.length(); i++) images.put(r.url(stored.getString(i)));
        return Api.ok(new JSONObject().put("about_us", info.getString("about_us")).put("school_images", images), "OK");
    }

    /** The school's events of the session, newest first, each with its first photo as cover. */
    static JSONObject gallery(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> events = r.store().select("gallery_events", e -> e.optInt("school_id") == r.school().optInt("id")
                && e.optInt("session_id") == r.sessionId());
        events.sort((a, b) -> b.optString("created_date").compareTo(a.optString("created_date")));
        for (JSONObject e : events) {
            List<JSONObject> photos = r.store().select("gallery_photos", p -> p.optInt("event_id") == e.optInt("id"));
            list.put(new JSONObject().put("event_id", e.getInt("id")).put("title", e.getString("title"))
                    .put("image_name", photos.isEmpty() ? "" : r.url(photos.get(0).getString("image")))
                    .put("photo_count", photos.size()).put("created_date", e.getString("created_date")));
        }
        return Api.ok(new JSONObject().put("gallery", list), "OK");
    }

    /** The photos of one event of the school, when the event is of the session_id asked for. */
    static JSONObject galleryList(Req r) throws JSONException {
        JSONObject event = r.store().find("gallery_events", Req.toInt(r.pathParam(0), 0));
        if (event == null || event.optInt("school_id") != r.school().optInt("id")
                || event.optInt("session_id") != r.intParam("session_id", 0)) return Api.fail("Event not found");
        JSONArray list = new JSONArray();
        for (JSONObject p : r.store().select("gallery_photos", p -> p.optInt("event_id") == event.optInt("id"))) {
            list.put(new JSONObject().put("id", p.getInt("id")).put("image_name", r.url(p.getString("image")))
                    .put("m_type", "1").put("media_type", "image/png"));
        }
        return Api.ok(new JSONObject().put("gallery", list), "OK");
    }

    /**
     * Students whose birthday is today: a teacher's classes, a parent's children's classes, or the
     * whole school for everyone else.
     */
    static JSONObject birthdays(Req r) throws JSONException {
        JSONObject u = r.user();
        if (u == null) return Api.fail("User not found");
        Set<Integer> classes = new HashSet<>();
        if (u.getInt("role_id") == 4) {
            JSONArray taught = u.getJSONArray("class_sections");
            for (int i = 0; i < taught.length(); i++) classes.add(taught.getJSONObject(i).getInt("id"));
        } else if (u.getInt("role_id") == 5) {
            for (JSONObject child : r.store().select("students", s -> s.optInt("parent_id") == u.optInt("id"))) {
                classes.add(child.getInt("class_section_id"));
            }
        }
        String today = LocalDate.now().toString().substring(4);
        JSONArray list = new JSONArray();
        for (JSONObject s : r.store().select("students", s -> s.optInt("school_id") == r.school().optInt("id")
                && (classes.isEmpty() || classes.contains(s.optInt("class_section_id"))) && s.optString("dob").endsWith(today))) {
            list.put(new JSONObject().put("first_name", s.getString("first_name")).put("last_name", s.getString("last_name"))
                    .put("class_section", r.store().find("class_sections", s.getInt("class_section_id")).getString("name")));
        }
        return Api.ok(list, "OK");
    }

    /** A teacher's periods (user_id without class_section_id) or a class's; {time_table:{Mon:[..],..}}. */
    static JSONObject timetable(Req r) throws JSONException {
        Store s = r.store();
        int classId = classSection(s, r.intParam("class_section_id", 0)), teacherId = r.param("class_section_id").isEmpty() ? r.intParam("user_id", 0) : 0;
        if (classId == 0 && teacherId == 0) return Api.fail("Class section required");
        JSONObject week = new JSONObject();
        for (String day : DAYS) {
            JSONArray periods = new JSONArray();
            List<JSONObject> rows = s.select("timetable_periods", p -> p.optString("day").equals(day)
                    && (teacherId > 0 ? p.optInt("teacher_id") == teacherId : p.optInt("class_section_id") == classId));
            rows.sort((a, b) -> a.optInt("time_slot_id") - b.optInt("time_slot_id"));
            for (JSONObject p : rows) {
                JSONObject teacher = s.find("users", p.getInt("teacher_id"));
                periods.put(new JSONObject().put("id", p.getInt("id")).put("day", day).put("subject_id", p.getInt("paper_id"))
                        .put("subject_name", s.find("papers", p.getInt("paper_id")).getString("name"))
                        .put("teacher_name", teacher == null ? "" : teacher.getString("name"))
                        .put("Class_name", s.find("class_sections", p.getInt("class_section_id")).getString("name"))
                        .put("time_slot", s.find("time_slots", p.getInt("time_slot_id")).getString("slot_time")));
            }
            if (periods.length() > 0) week.put(day, periods);
        }
        return Api.ok(new JSONObject().put("time_table", week), "OK");
    }

    /** Role 5: the child's (class_section_id holds the student's id) subjects with their syllabus files. */
    static JSONObject studentSyllabus(Req r) throws JSONException {
        int classId = classSection(r.store(), r.intParam("class_section_id", 0));
        JSONArray list = new JSONArray();
        for (JSONObject y : r.store().select("syllabi", y -> y.optInt("class_section_id") == classId)) {
            list.put(new JSONObject().put("id", y.getInt("id")).put("syllabus", r.url(y.getString("url")))
                    .put("name", r.store().find("papers", y.getInt("paper_id")).getString("name")));
        }
        return Api.ok(new JSONObject().put("syllabus", list), "OK");
    }

    /** Other roles: a teacher's classes and papers, or every class of the school, as class-paper rows. */
    static JSONObject syllabusList(Req r) throws JSONException {
        Store s = r.store();
        JSONObject u = r.user();
        Set<String> taught = new HashSet<>();
        if (u != null && u.optInt("role_id") == 4) {
            JSONArray cs = u.getJSONArray("class_sections");
            for (int i = 0; i < cs.length(); i++) {
                JSONArray papers = cs.getJSONObject(i).getJSONArray("papers");
                for (int j = 0; j < papers.length(); j++) taught.add(cs.getJSONObject(i).getInt("id") + "-" + papers.getInt(j));
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject y : s.select("syllabi", y -> s.find("class_sections", y.optInt("class_section_id")).optInt("school_id") == r.school().optInt("id")
                && (u == null || u.optInt("role_id") != 4 || taught.contains(y.optInt("class_section_id") + "-" + y.optInt("paper_id"))))) {
            list.put(new JSONObject().put("class_section", s.find("class_sections", y.getInt("class_section_id")).getString("name"))
                    .put("paper", s.find("papers", y.getInt("paper_id")).getString("name")).put("syllabus_url", r.url(y.getString("url"))));
        }
        return Api.ok(list, "OK");
    }

    /** The class section named by id, or by a student's id (parents send the child's). */
    static int classSection(Store s, int id) {
        JSONObject student = s.find("students", id);
        return student != null ? student.optInt("class_section_id") : id;
    }
}
