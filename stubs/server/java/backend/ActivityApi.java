package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Posted activities: notices, homework, messages, events, CEO notifications, diary entries and
 * newsletters (endpoints.md §2.4). A row of "activities": id, school_id, session_id, type_id,
 * class_section_id (0: the whole school), sender_id, description, created_date, status (0 added
 * and not yet activated by activity_callback_url, 1 listed, 3 waiting for approval, 2 rejected),
 * media [{id, thumb_name, file_name, media_type, m_type, media_name, ext}], read_by [user id],
 * deleted, and for events event_start_date (yyyy-MM-dd) and event_date (display text).
 */
final class ActivityApi {
    static final Set<Integer> ADMIN_ROLES = Set.of(100, 8, 22);
    static final JSONObject LABELS = Api.json("1", "Notice", "3", "Homework", "4", "Message", "6", "Event",
            "8", "Notification", "9", "Diary", "23", "News Letter");

    static void register(Api api) {
        api.get("v1/activity", r -> list(r, 0));
        api.get("v1/activity/ceo_activity", r -> list(r, 0));
        api.get("v1/activity/events", r -> list(r, 6));
        api.post("v1/activity/add", ActivityApi::add);
        api.post("v1/activity/activity_callback_url", ActivityApi::activate);
        api.post("v1/activity/activityDelete", ActivityApi::delete);
        api.post("activity/read_status", ActivityApi::readStatus);
    }

    /**
     * GET session_id, activity_type (0 or absent: every type; forced to 6 for events), user_id,
     * role_id, limit, last_sync_date (the created_date of the oldest item held), date_range
     * (Y-M-D--Y-M-D), class_section_id (one class's thread) and, for a parent, student_id.
     * Lists the school's listed rows, newest first: a parent sees the school's and the child's
     * class's, a teacher the school's, its classes' and its own, others all of them.
     */
    static JSONObject list(Req r, int forcedType) throws JSONException {
        int type = forcedType > 0 ? forcedType : r.intParam("activity_type", 0), role = r.intParam("role_id", 0);
        int me = r.intParam("user_id", 0), session = r.sessionId(), school = r.school().getInt("id");
        JSONObject student = r.store().find("students", r.intParam("student_id", 0));
        int cls = student != null ? student.optInt("class_section_id") : r.intParam("class_section_id", -1);
        List<Integer> mine = classesOf(r.user());
        String[] range = r.param("date_range").split("--");
        List<JSONObject> rows = r.store().select("activities", a -> !a.optBoolean("deleted") && a.optInt("status") == 1
                && schoolOf(r.store(), a) == school && a.optInt("session_id") == session
                && (type == 0 || a.optInt("type_id") == type)
                && (role == 5 ? a.optInt("class_section_id") == 0 || a.optInt("class_section_id") == cls
                : cls >= 0 ? a.optInt("class_section_id") == cls
                : role != 4 || a.optInt("class_section_id") == 0 || mine.contains(a.optInt("class_section_id")) || a.optInt("sender_id") == me)
                && (range.length != 2 || a.optString("created_date").substring(0, 10).compareTo(range[0]) >= 0
                && a.optString("created_date").substring(0, 10).compareTo(range[1]) <= 0));
        String cursor = r.param("last_sync_date");
        rows.removeIf(a -> !cursor.isEmpty() && a.optString("created_date").compareTo(cursor) >= 0);
        rows.sort(Comparator.comparing((JSONObject a) -> a.optString("created_date")).reversed());
        int limit = Math.max(1, r.intParam("limit", 15));
        JSONArray out = new JSONArray();
        for (JSONObject a : rows.subList(0, Math.min(limit, rows.size()))) out.put(toJson(r, a, me, role));
        return Api.ok(Api.json("no_of_pages", (rows.size() + limit - 1) / limit, "activity_lists", out), "OK");
    }

    /**
     * Form sender_id, session_id, class_section_id, description, local_created, type and
     * files[i][media_type|media_name|thumb_name|file_name|ext|m_type]; with activity_id, an edit
     * of the sender's own row (its text and files are replaced). Result: the row's id; a new row
     * is listed only once activity_callback_url activates it. Refused: an unknown sender, an
     * empty post, an edit of a missing or another user's row.
     */
    static JSONObject add(Req r) throws JSONException {
        JSONObject sender = r.store().find("users", r.intParam("sender_id", 0));
        if (sender == null || sender.optInt("school_id") != r.school().getInt("id") && sender.optInt("role_id") != 100) {
            return Api.fail("User not found");
        }
        JSONArray media = new JSONArray();
        for (int i = 0; !r.param("files[" + i + "][file_name]").isEmpty(); i++) {
            String f = "files[" + i + "]", file = r.url(r.param(f + "[file_name]")), thumb = r.url(r.param(f + "[thumb_name]"));
            int mType = r.intParam(f + "[m_type]", 1);
            media.put(Api.json("thumb_name", thumb.isEmpty() && mType == 1 ? file : thumb, "file_name", file, "m_type", mType,
                    "media_type", r.param(f + "[media_type]"), "media_name", r.param(f + "[media_name]"), "ext", r.param(f + "[ext]")));
        }
        if (r.param("description").isBlank() && media.length() == 0) return Api.fail("Write something or attach a file");
        JSONObject row;
        if (r.param("activity_id").isEmpty()) {
            row = r.store().insert("activities", Api.json("school_id", r.school().getInt("id"), "session_id", r.sessionId(),
                    "type_id", r.intParam("type", 0), "class_section_id", r.intParam("class_section_id", 0), "sender_id", sender.getInt("id"),
                    "created_date", LocalDateTime.now().format(ApprovalApi.STAMP), "status", 0, "read_by", new JSONArray()));
        } else {
            row = r.store().find("activities", r.intParam("activity_id", 0));
            if (row == null || row.optBoolean("deleted")) return Api.fail("Activity not found");
            if (row.optInt("sender_id") != sender.getInt("id")) return Api.fail("You can edit only your own posts");
        }
        for (int i = 0; i < media.length(); i++) media.getJSONObject(i).put("id", row.getInt("id") * 100 + i + 1);
        row.put("description", r.param("description").trim()).put("local_created", r.param("local_created")).put("media", media);
        return Api.ok(row.getInt("id"), "Posted successfully");
    }

    /** Form activity_id: a newly added row is listed from now on. */
    static JSONObject activate(Req r) throws JSONException {
        JSONObject row = r.store().find("activities", r.intParam("activity_id", 0));
        if (row == null || row.optBoolean("deleted")) return Api.fail("Activity not found");
        if (row.optInt("status") == 0) row.put("status", 1);
        return Api.ok(null, "OK");
    }

    /** Form user_id, role_id, activity_id: its sender or an admin role removes the row from every list. */
    static JSONObject delete(Req r) throws JSONException {
        JSONObject row = r.store().find("activities", r.intParam("activity_id", 0));
        if (row == null || row.optBoolean("deleted")) return Api.fail("Activity not found");
        if (!mayDelete(row, r.intParam("user_id", 0), r.intParam("role_id", 0))) return Api.fail("You can delete only your own posts");
        row.put("deleted", true);
        return Api.ok(null, "Activity deleted");
    }

    /** Form user_id, activity_id, session_id: the row reads as read for that user. */
    static JSONObject readStatus(Req r) throws JSONException {
        JSONObject row = r.store().find("activities", r.intParam("activity_id", 0));
        if (row == null) return Api.fail("Activity not found");
        if (!readBy(row, r.intParam("user_id", 0))) row.getJSONArray("read_by").put(r.intParam("user_id", 0));
        return Api.ok(null, "OK");
    }

    static boolean mayDelete(JSONObject row, int user, int role) {
        return row.optInt("sender_id") == user || ADMIN_ROLES.contains(role);
    }

    static boolean readBy(JSONObject row, int user) throws JSONException {
        if (!row.has("read_by")) row.put("read_by", new JSONArray());
        JSONArray ids = row.getJSONArray("read_by");
        for (int i = 0; i < ids.length(); i++) if (ids.optInt(i) == user) return true;
        return row.optInt("sender_id") == user;
    }

    /** The activity object of endpoints.md §2.4, as the user reads it. */
    static JSONObject toJson(Req r, JSONObject a, int me, int role) throws JSONException {
        JSONObject sender = r.store().find("users", a.optInt("sender_id"));
        JSONObject cls = r.store().find("class_sections", a.optInt("class_section_id"));
        JSONArray media = new JSONArray();
        JSONArray stored = a.optJSONArray("media") == null ? new JSONArray() : a.getJSONArray("media");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject m = new JSONObject(stored.getJSONObject(i).toString());
            media.put(m.put("thumb_name", r.url(m.optString("thumb_name"))).put("file_name", r.url(m.optString("file_name"))));
        }
        JSONObject o = Api.json("id", a.getInt("id"), "ago_time", ago(a.getString("created_date")), "created_date", a.getString("created_date"),
                "created_by", sender == null ? "" : sender.getString("name"), "avatar", sender == null ? "" : r.url(sender.optString("avatar")),
                "description", a.optString("description"), "type_id", a.getInt("type_id"), "ActivityType", LABELS.optString("" + a.getInt("type_id"), "Update"),
                "read_status", readBy(a, me) ? 1 : 0, "class_name", cls == null ? "" : cls.getString("class_name"),
                "section_name", cls == null ? "" : cls.getString("section_name"), "is_delete", mayDelete(a, me, role) ? 1 : 0, "media", media);
        if (a.has("event_start_date")) o.put("event_start_date", a.getString("event_start_date")).put("event_date", a.optString("event_date"));
        else if (a.getInt("type_id") == 6) o.put("event_start_date", a.getString("created_date").substring(0, 10)).put("event_date", a.getString("created_date"));
        return o;
    }

    /** "Just now", "5 min ago", "3 hours ago" or "2 days ago". */
    static String ago(String created) {
        long min = Duration.between(LocalDateTime.parse(created, ApprovalApi.STAMP), LocalDateTime.now()).toMinutes();
        if (min < 1) return "Just now";
        if (min < 60) return min + " min ago";
        if (min < 60 * 24) return min / 60 + (min < 120 ? " hour ago" : " hours ago");
        return min / 1440 + (min < 2880 ? " day ago" : " days ago");
    }

    /** A row's school: its school_id, else its class section's (rows seeded without one). */
    static int schoolOf(Store s, JSONObject row) {
        JSONObject cls = s.find("class_sections", row.optInt("class_section_id"));
        return row.has("school_id") || cls == null ? row.optInt("school_id") : cls.optInt("school_id");
    }

    private static List<Integer> classesOf(JSONObject user) {
        List<Integer> ids = new ArrayList<>();
        JSONArray cs = user == null ? null : user.optJSONArray("class_sections");
        for (int i = 0; cs != null && i < cs.length(); i++) ids.add(cs.optJSONObject(i).optInt("id"));
        return ids;
    }
}
