package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Newsletters (activity_type 23) and notices (1), their recipients and the SMS templates
 * (endpoints.md §2.5). Written: news {id, school_id, session_id, sender_id, class_section_id (0 all),
 * notice_for (1 all, 4 teachers, 5 parents), send_to (1 all, 2 the listed users), sent_to_user_ids,
 * notice_subject, notice, activity_type, created_date, files}. Seed: sms_templates {school_id, text}.
 */
final class NewsApi {
    static void register(Api api) {
        api.get("news", NewsApi::list);
        api.post("news/addV2", NewsApi::add);
        api.post("news/getUserList", NewsApi::users);
        api.get("smsTemplate/getSmsTemplate", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject t : r.store().select("sms_templates", t -> t.optInt("school_id") == r.school().optInt("id"))) out.put(t.getString("text"));
            return Api.ok(out, "OK");
        });
    }

    /** Stores a post of the X-School school; result {id}. */
    static JSONObject add(Req r) throws JSONException {
        JSONObject sender = r.store().find("users", r.intParam("sender_id", 0));
        if (sender == null) return Api.fail("Sender not found");
        int type = r.intParam("activity_type", 0);
        if (type != 1 && type != 23) return Api.fail("Unknown activity type");
        if (r.param("notice_subject").trim().isEmpty() || r.param("notice").trim().isEmpty()) return Api.fail("Subject and message are required");
        JSONArray ids = new JSONArray(), files = new JSONArray();
        for (int i = 0; !r.param("sent_to_user_ids[" + i + "]").isEmpty(); i++) ids.put(r.intParam("sent_to_user_ids[" + i + "]", 0));
        for (int i = 0; !r.param("files[" + i + "][file_name]").isEmpty(); i++) {
            String f = "files[" + i + "][";
            files.put(Api.json("file_name", r.param(f + "file_name]"), "thumb_name", r.param(f + "thumb_name]"), "ext", r.param(f + "ext]"),
                    "media_type", r.param(f + "media_type]"), "m_type", r.intParam(f + "m_type]", 1)));
        }
        JSONObject row = r.store().insert("news", Api.json("school_id", r.school().getInt("id"), "session_id", r.sessionId(),
                "sender_id", sender.getInt("id"), "class_section_id", r.intParam("class_section_id", 0), "notice_for", r.intParam("notice_for", 1),
                "send_to", r.intParam("send_to", 1), "sent_to_user_ids", ids, "notice_subject", r.param("notice_subject"),
                "notice", r.param("notice"), "activity_type", type, "files", files,
                "created_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())));
        return Api.ok(Api.json("id", row.getInt("id")), "Posted successfully");
    }

    /** Role 4 lists the school's teachers (of the class when one is given), else the class's students. */
    static JSONObject users(Req r) throws JSONException {
        int cs = r.intParam("class_section_id", 0), school = r.school().getInt("id");
        JSONArray out = new JSONArray();
        if (r.intParam("role_id", 0) == 4) {
            for (JSONObject u : r.store().select("users", u -> u.optInt("school_id") == school && u.optInt("role_id") == 4 && (cs == 0 || teaches(u, cs)))) {
                out.put(Api.json("user_id", u.getInt("id"), "name", u.getString("name")));
            }
        } else {
            for (JSONObject s : r.store().select("students", s -> s.optInt("school_id") == school && (cs == 0 || s.optInt("class_section_id") == cs))) {
                out.put(Api.json("user_id", s.getInt("id"), "name", s.getString("first_name") + " " + s.getString("last_name")));
            }
        }
        return Api.ok(out, "OK");
    }

    /** Newest first, 15 a page before the last_sync_date cursor; each role sees what was sent to it. */
    static JSONObject list(Req r) throws JSONException {
        JSONObject u = r.user();
        if (u == null) return Api.fail("User not found");
        int school = r.school().getInt("id"), session = r.sessionId(), type = r.intParam("activity_type", 23);
        String cursor = r.param("last_sync_date");
        List<JSONObject> rows = new ArrayList<>(r.store().select("news", n -> n.optInt("school_id") == school && n.optInt("session_id") == session
                && n.optInt("activity_type") == type && (cursor.isEmpty() || n.optString("created_date").compareTo(cursor) < 0)
                && (r.intParam("MyCreated", 0) != 1 || n.optInt("sender_id") == u.optInt("id")) && visible(r, u, n)));
        rows.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        int limit = Math.max(1, r.intParam("limit", 15));
        JSONArray out = new JSONArray();
        for (JSONObject n : rows.subList(0, Math.min(limit, rows.size()))) out.put(item(r, n));
        return Api.ok(Api.json("no_of_pages", (rows.size() + limit - 1) / limit, "news_lists", out), "OK");
    }

    /** Parents: their children's class (or all) and audience 1 or 5; teachers: audience 1 or 4; others see all. */
    private static boolean visible(Req r, JSONObject u, JSONObject n) {
        int role = u.optInt("role_id"), cs = n.optInt("class_section_id");
        List<Integer> who = new ArrayList<>();
        boolean classOk;
        if (role == 5) {
            for (JSONObject s : r.store().select("students", s -> s.optInt("parent_id") == u.optInt("id") && (cs == 0 || s.optInt("class_section_id") == cs))) who.add(s.optInt("id"));
            classOk = !who.isEmpty() && n.optInt("notice_for") != 4;
        } else if (role == 4) {
            who.add(u.optInt("id"));
            classOk = (cs == 0 || teaches(u, cs)) && n.optInt("notice_for") != 5;
        } else {
            return true;
        }
        if (!classOk || n.optInt("send_to") != 2) return classOk;
        JSONArray ids = n.optJSONArray("sent_to_user_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) if (who.contains(ids.optInt(i))) return true;
        return false;
    }

    private static JSONObject item(Req r, JSONObject n) throws JSONException {
        JSONObject cs = r.store().find("class_sections", n.getInt("class_section_id")), sender = r.store().find("users", n.getInt("sender_id"));
        StringBuilder to = new StringBuilder();
        JSONArray ids = n.getJSONArray("sent_to_user_ids");
        for (int i = 0; n.getInt("send_to") == 2 && i < ids.length(); i++) {
            JSONObject s = r.store().find("students", ids.getInt(i)), t = r.store().find("users", ids.getInt(i));
            to.append(to.length() > 0 ? ", " : "").append(s != null ? s.getString("first_name") + " " + s.getString("last_name") : t == null ? "" : t.getString("name"));
        }
        JSONArray media = new JSONArray(), files = n.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            media.put(Api.json("file_name", r.url(f.getString("file_name")), "thumb_name", r.url(f.getString("thumb_name")), "ext", f.getString("ext"),
                    "media_type", f.getString("media_type"), "m_type", f.getInt("m_type")));
        }
        return Api.json("notice", n.getString("notice"), "notice_for", n.getInt("notice_for"), "send_to_user", to.toString(),
                "class_section", cs == null ? "" : cs.getString("name"), "notice_subject", n.getString("notice_subject"),
                "news_created_date", n.getString("created_date"), "created_by", sender.getString("name"),
                "ago_time", ago(n.getString("created_date")), "news_letters_medias", media);
    }

    private static boolean teaches(JSONObject u, int cs) {
        JSONArray taught = u.optJSONArray("class_sections");
        for (int i = 0; taught != null && i < taught.length(); i++) if (taught.optJSONObject(i).optInt("id") == cs) return true;
        return false;
    }

    private static String ago(String date) {
        try {
            long min = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(date).getTime()) / 60000;
            return min < 1 ? "Just now" : min < 60 ? min + " min ago" : min < 1440 ? min / 60 + " hours ago" : min / 1440 + " days ago";
        } catch (java.text.ParseException e) {
            return "";
        }
    }
}
