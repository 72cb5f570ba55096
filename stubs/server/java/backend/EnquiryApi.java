package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Admission enquiries (endpoints.md §2.10). A row of "enquiries": school_id, session_id, name,
 * child_name, gender, mobile_no, email, address, purpose, type, source_type, class_section_id,
 * enquiry_status, created_by, created_date (yyyy-MM-dd HH:mm:ss), schedule_date (dd-MM-yyyy or "").
 * Follow-ups are rows of "enquiry_talks" (enquiry_id, user_id, text, schedule_date, created_date),
 * messages sent to the enquirer rows of "enquiry_sms". The form's lists are seed data:
 * "enquiry_data" {purpose, enquiryType} and the table "enquiry_sources" (key, val).
 */
final class EnquiryApi {
    static void register(Api api) {
        api.get("enquiry/enquiryData", r -> Api.ok(r.store().object("enquiry_data"), "OK"));
        api.get("enquiry/getSourceTypes", r -> Api.ok(new JSONArray(r.store().list("enquiry_sources")), "OK"));
        api.post("enquiry/add", EnquiryApi::add);
        api.get("enquiry/enquiries", EnquiryApi::list);
        api.get("enquiry/iTalkChat", EnquiryApi::talks);
        api.post("enquiry/postItalk", EnquiryApi::postTalk);
        api.get("enquiry/sendNotification", EnquiryApi::sendSms);
    }

    /** A new enquiry, status Open. */
    static JSONObject add(Req r) throws JSONException {
        if (r.param("purpose").isEmpty() || r.param("name").trim().isEmpty() || !r.param("mobile_no").matches("\\d{10,}")) {
            return Api.fail("Purpose, name and a valid mobile number are required");
        }
        JSONObject e = Api.json("school_id", r.school().getInt("id"), "session_id", r.sessionId(), "enquiry_status", "Open",
                "created_date", FeedbackApi.now(), "schedule_date", "", "class_section_id", r.intParam("class_section_id", 0),
                "created_by", r.intParam("created_by", 0));
        for (String k : new String[]{"name", "child_name", "gender", "mobile_no", "email", "address", "purpose", "type", "source_type"}) {
            e.put(k, r.param(k));
        }
        r.store().insert("enquiries", e);
        return Api.ok(null, "Enquiry added successfully");
    }

    /**
     * Enquiries made in date_range (yyyy-MM-dd--yyyy-MM-dd), newest first, limit a page, made
     * before last_sync_date; class_section_id and purpose filter when given.
     */
    static JSONObject list(Req r) throws JSONException {
        String[] range = r.param("date_range").split("--");
        String cursor = r.param("last_sync_date"), purpose = r.param("purpose");
        int cs = r.intParam("class_section_id", 0), limit = r.intParam("limit", 50);
        List<JSONObject> rows = enquiries(r, e -> {
            String day = e.optString("created_date").substring(0, 10);
            return (range.length < 2 || day.compareTo(range[0]) >= 0 && day.compareTo(range[1]) <= 0)
                    && (cs == 0 || e.optInt("class_section_id") == cs) && (purpose.isEmpty() || e.optString("purpose").equals(purpose));
        });
        JSONArray out = new JSONArray();
        for (int i = rows.size() - 1; i >= 0 && out.length() < limit; i--) {
            JSONObject e = rows.get(i);
            if (!cursor.isEmpty() && e.getString("created_date").compareTo(cursor) >= 0) continue;
            JSONObject section = r.store().find("class_sections", e.optInt("class_section_id"));
            out.put(Api.json("id", e.getInt("id"), "name", e.getString("name"), "child_name", e.optString("child_name"),
                    "mobile_no", e.getString("mobile_no"), "address", e.optString("address"), "purpose", e.getString("purpose"),
                    "class_section", section == null ? "null" : section.getString("name"), "enquiry_status", e.getString("enquiry_status"),
                    "date", convert(e.getString("created_date").substring(0, 10), "yyyy-MM-dd", "dd-MM-yyyy"),
                    "schedule_date", e.getString("schedule_date"), "createdDate", e.getString("created_date")));
        }
        int pages = (rows.size() + limit - 1) / Math.max(limit, 1);
        return Api.ok(Api.json("no_of_pages", pages, "results", out), "OK");
    }

    /** The enquiry's follow-ups, oldest first, as lines of HTML; isPost 1 lets the user add one. */
    static JSONObject talks(Req r) throws JSONException {
        JSONObject e = enquiry(r);
        if (e == null) return Api.fail("Enquiry not found");
        JSONArray lines = new JSONArray();
        for (JSONObject t : r.store().select("enquiry_talks", t -> t.optInt("enquiry_id") == e.optInt("id"))) {
            JSONObject by = r.store().find("users", t.getInt("user_id"));
            String when = convert(t.getString("created_date"), "yyyy-MM-dd HH:mm:ss", "dd-MMM-yy hh:mm a");
            lines.put(t.getString("text") + " ---- <b>Date:</b> " + when + (by == null ? "" : " <b>By:</b> " + by.getString("name"))
                    + (t.getString("schedule_date").isEmpty() ? "" : " <b>Next:</b> " + t.getString("schedule_date")));
        }
        return Api.ok(lines, lines.length() == 0 ? "No follow-up yet" : "OK").put("isPost", 1);
    }

    /** A follow-up; a schedule date (yyyy-MM-dd) becomes the enquiry's next date. */
    static JSONObject postTalk(Req r) throws JSONException {
        JSONObject e = enquiry(r);
        if (e == null) return Api.fail("Enquiry not found");
        String text = r.param("i_talk_text").trim(), date = r.param("schedule_date").trim();
        if (text.isEmpty()) return Api.fail("Please enter the follow-up text");
        if (!date.isEmpty() && !date.matches("\\d{4}-\\d{2}-\\d{2}")) return Api.fail("Schedule date is not valid");
        r.store().insert("enquiry_talks", Api.json("enquiry_id", e.getInt("id"), "user_id", r.intParam("user_id", 0), "text", text,
                "schedule_date", date, "created_date", FeedbackApi.now()));
        if (!date.isEmpty()) e.put("schedule_date", convert(date, "yyyy-MM-dd", "dd-MM-yyyy"));
        return Api.ok(null, "Follow-up saved");
    }

    /** Sends the message text to the enquirer's mobile (kept in "enquiry_sms"). */
    static JSONObject sendSms(Req r) throws JSONException {
        JSONObject e = enquiry(r);
        if (e == null) return Api.fail("Enquiry not found");
        if (r.param("message").trim().isEmpty()) return Api.fail("Please write a message");
        r.store().insert("enquiry_sms", Api.json("enquiry_id", e.getInt("id"), "mobile_no", e.getString("mobile_no"),
                "message", r.param("message"), "user_id", r.intParam("user_id", 0), "created_date", FeedbackApi.now()));
        return Api.ok(null, "Message sent to " + e.getString("mobile_no"));
    }

    private static JSONObject enquiry(Req r) throws JSONException {
        int id = r.intParam("enquiry_id", 0), school = r.school().getInt("id");
        List<JSONObject> found = r.store().select("enquiries", e -> e.optInt("id") == id && e.optInt("school_id") == school);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The school's enquiries of the request's session that pass the test, earliest first. */
    private static List<JSONObject> enquiries(Req r, Predicate<JSONObject> test) throws JSONException {
        FeedbackApi.seedDates(r.store(), "enquiries", "created_date");
        int school = r.school().getInt("id"), session = r.sessionId();
        List<JSONObject> rows = r.store().select("enquiries", e -> e.optInt("school_id") == school && e.optInt("session_id") == session && test.test(e));
        rows.sort(Comparator.comparing(e -> e.optString("created_date")));
        return rows;
    }

    private static String convert(String date, String from, String to) {
        try {
            Date d = new SimpleDateFormat(from, Locale.ENGLISH).parse(date);
            return new SimpleDateFormat(to, Locale.ENGLISH).format(d);
        } catch (ParseException ex) {
            return date;
        }
    }
}
