package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Staff e-documents, e-class videos and live-stream channels (endpoints.md §2.12, §2.13), from
 * data/edocs.json: edoc_types and edocs (user_id, document_type_id, url, created; a deleted one
 * keeps its row with "deleted"), eclass_types and eclasses (content_type, name, url, created),
 * stream_channels (title, plan, api_url, daily_minutes, class_section_ids: empty for all classes).
 */
final class EdocApi {
    static void register(Api api) {
        api.get("verification_documents/staff_list", EdocApi::staffList);
        api.get("verification_documents", EdocApi::documents);
        api.post("verification_documents", EdocApi::addDocument);
        api.get("verification_documents/delete_document", EdocApi::deleteDocument);
        api.get("eclasses/content_lists", r -> Api.ok(types(r, "eclass_types"), "OK"));
        api.get("eclasses", EdocApi::eclasses);
        api.get("eView", EdocApi::channels);
    }

    /** The school's teachers and staff, whose documents the administration checks. */
    static JSONObject staffList(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject u : r.store().select("users", u -> u.optInt("school_id") == r.school().optInt("id")
                && (u.optInt("role_id") == 4 || AccountApi.STAFF_ROLES.contains(u.optInt("role_id"))))) {
            list.put(new JSONObject().put("id", u.getInt("id")).put("name", u.getString("name"))
                    .put("role_id", u.getInt("role_id")).put("role_name", u.optString("designation")));
        }
        return Api.ok(list, "OK");
    }

    /** The document types of the school and the user's documents, newest first. */
    static JSONObject documents(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> docs = r.store().select("edocs", d -> d.optInt("user_id") == r.intParam("user_id", 0) && !d.optBoolean("deleted"));
        docs.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
        for (JSONObject d : docs) {
            String type = r.store().find("edoc_types", d.getInt("document_type_id")).getString("name");
            list.put(new JSONObject().put("id", d.getInt("id")).put("name", type).put("document_type", type)
                    .put("created", d.getString("created")).put("media_type", d.getInt("media_type")).put("url", r.url(d.getString("url"))));
        }
        return Api.ok(new JSONObject().put("document_types", types(r, "edoc_types")).put("lists", list), "OK");
    }

    /** Form url, document_type, created_by, user_id, media_type: the uploaded file becomes a document. */
    static JSONObject addDocument(Req r) throws JSONException {
        JSONObject type = r.store().find("edoc_types", r.intParam("document_type", 0));
        if (r.user() == null || type == null || r.param("url").isEmpty()) return Api.fail("Document could not be saved");
        r.store().insert("edocs", new JSONObject().put("user_id", r.user().getInt("id")).put("document_type_id", type.getInt("id"))
                .put("url", r.param("url")).put("media_type", r.intParam("media_type", 1)).put("created_by", r.intParam("created_by", 0))
                .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        return Api.ok(null, "Document uploaded").put("messages", Api.json("message", "Document uploaded"));
    }

    static JSONObject deleteDocument(Req r) throws JSONException {
        JSONObject doc = r.store().find("edocs", r.intParam("id", 0));
        if (doc == null || doc.optBoolean("deleted")) return Api.fail("Document not found");
        doc.put("deleted", true);
        return Api.ok(null, "Document deleted");
    }

    /**
     * Ten videos a page, newest first, of one content type or all; a last_sync_date cursor gives
     * the page after the video created then. no_of_pages counts the pages of the whole list.
     */
    static JSONObject eclasses(Req r) throws JSONException {
        int type = r.intParam("content_type", 0), limit = r.intParam("limit", 10);
        String cursor = r.param("last_sync_date");
        List<JSONObject> all = r.store().select("eclasses", e -> e.optInt("school_id") == r.school().optInt("id")
                && e.optInt("session_id") == r.sessionId() && (type == 0 || e.optInt("content_type") == type));
        all.sort((a, b) -> b.optString("created").compareTo(a.optString("created")));
        JSONArray page = new JSONArray();
        for (JSONObject e : all) {
            if (page.length() == limit || !cursor.isEmpty() && e.getString("created").compareTo(cursor) >= 0) continue;
            page.put(new JSONObject().put("name", e.getString("name")).put("url", r.url(e.getString("url"))).put("created", e.getString("created")));
        }
        return Api.ok(new JSONObject().put("results", page).put("no_of_pages", (all.size() + limit - 1) / limit), "OK");
    }

    /** The channels of the school; a student's (parents send the child's id) only those of its class. */
    static JSONObject channels(Req r) throws JSONException {
        JSONObject student = r.store().find("students", r.intParam("user_id", 0));
        JSONArray list = new JSONArray();
        for (JSONObject c : r.store().select("stream_channels", c -> c.optInt("school_id") == r.school().optInt("id"))) {
            JSONArray classes = c.getJSONArray("class_section_ids");
            boolean shown = student == null || classes.length() == 0;
            for (int i = 0; i < classes.length() && !shown; i++) shown = classes.getInt(i) == student.getInt("class_section_id");
            if (shown) {
                list.put(new JSONObject().put("title", c.getString("title")).put("plan", c.getString("plan"))
                        .put("api_url", r.url(c.getString("api_url"))).put("time_left", c.getInt("daily_minutes")));
            }
        }
        return Api.ok(list, "OK");
    }

    private static JSONArray types(Req r, String table) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject t : r.store().select(table, t -> t.optInt("school_id") == r.school().optInt("id"))) {
            list.put(new JSONObject().put("id", t.getInt("id")).put("name", t.getString("name")));
        }
        return list;
    }
}
