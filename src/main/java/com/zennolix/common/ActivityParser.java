/*
 * Turns JSON objects from server responses into Almanac, AlmanacDetail and FeedbackData models,
 * each with a list of server-side DiaryAttachment entries built from its "media" array.
 * parseActivity and parseEventActivity each build one Almanac, and the two addActivities overloads
 * loop over a JSONArray, parse each element with one of them, give it a random opaque colour in
 * rank, and append or insert it. prependActivities builds AlmanacDetail items inline and inserts
 * each at the head of the caller's list. Required keys are read with getX, so a missing key throws
 * JSONException; in the batch methods, items parsed before the failing element stay in the list.
 */
package com.zennolix.common;

import android.graphics.Color;

import androidx.annotation.NonNull;

import app.storage.SourceType;

import com.zennolix.models.Almanac;
import com.zennolix.models.AlmanacDetail;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.FeedbackData;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParser {
    public static Almanac parseActivity(JSONObject obj) throws JSONException {
        Almanac data = new Almanac();
        data.setLogId(obj.getInt("id"));
        String date = obj.getString("ago_time");
        String time = obj.getString("created_date");
        // The "ago_time" value goes into the date field and "created_date" into the location
        // field; the else branch below reuses that location value.
        data.setDate(date);
        data.setLocation(time);
        data.setSessionName(obj.getString("created_by"));
        data.remark = obj.optString("avatar","");
        // A missing description throws. A present one is trimmed, so "  " also ends up as "".
        data.setHomework(obj.getString("description").length()>0 ? obj.getString("description").trim() : "");
        data.setType(obj.getInt("type_id"));
        String type = obj.getString("ActivityType");
        data.setSubject(type);
        data.setOrder(obj.getInt("read_status"));
        data.setNote(obj.getString("class_name"));
        data.setRemarks(obj.getString("section_name"));
        // optInt makes is_delete optional, defaulting to 0 instead of throwing.
        data.flags = obj.optInt("is_delete",0);


        // Both event keys must be present. If either is missing, thumbnail and attachmentUrl both
        // fall back to data.location.
        if(obj.has("event_start_date") && obj.has("event_date")) {
            data.thumbnail = obj.getString("event_start_date");
            data.attachmentUrl = obj.getString("event_date");
        }
        else {
            data.thumbnail = data.location;
            data.attachmentUrl = data.location;
        }

        // "media" is required, but an empty array is fine and leaves the image list empty.
        JSONArray arr = obj.getJSONArray("media");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject mObj = arr.getJSONObject(i);

            DiaryAttachment image = new DiaryAttachment();
            image.setLocalId(mObj.getInt("id"));
            image.setStorageKey(mObj.getString("thumb_name"));
            image.setFilePath(mObj.getString("file_name"));
            image.setStorage(SourceType.SERVER);
            image.setRemoteKey(mObj.getString("media_type"));
            // isNull is true for a missing key as well as JSON null, so either case gives media
            // type 1.
            int mediaType=mObj.isNull("m_type")?1:mObj.getInt("m_type");
            image.setMediaType(mediaType);

            data.getImages().add(image);
        }

        return data;
    }

    /**
     * Parses with parseEventActivity, not parseActivity, and appends in array order.
     */
    public static void addActivities(@NonNull ArrayList<Almanac> activities, @NonNull JSONArray array) throws JSONException {
        Random random = new Random();
        int s = 0;
        for (s = 0; s < array.length(); s++) {
            JSONObject obj = array.getJSONObject(s);

            Almanac activity = parseEventActivity(obj);

            // Opaque colour with red in 75..254, green in 25..254 and blue in 10..235, e.g.
            // nextInt values 0, 0, 0 give argb(255, 75, 25, 10).
            activity.rank = Color.argb(255, (random.nextInt(180) + 75), (random.nextInt(230) + 25), (random.nextInt(226) + 10));

            activities.add(activity);
        }
    }

    /**
     * Uses parseActivity. With isTop, each element goes to index 0, so a batch [A, B, C] ends up
     * as [C, B, A, ...existing items].
     */
    public static void addActivities(@NonNull ArrayList<Almanac> activities, @NonNull JSONArray array,boolean isTop) throws JSONException {
        Random random = new Random();
        int s = 0;
        for (s = 0; s < array.length(); s++) {
            JSONObject obj = array.getJSONObject(s);
            Almanac activity = parseActivity(obj);
            // Red ranges over 15..254 here, wider than in the other overload.
            activity.rank = Color.argb(255, (random.nextInt(240) + 15), (random.nextInt(230) + 25), (random.nextInt(226) + 10));
            if(isTop) {
                activities.add(0,activity);
            }
            else {
                activities.add(activity);
            }
        }
    }
    /**
     * Reads only the event dates, created_date, description, is_delete and media, and fixes type
     * at 6. Unlike parseActivity, both event date keys are required here.
     */
    public static Almanac parseEventActivity(JSONObject obj)throws JSONException{
        Almanac data = new Almanac();
        data.attachmentUrl = obj.getString("event_date");
        data.thumbnail = obj.getString("event_start_date");
        data.setLocation(obj.getString("created_date"));
        data.setHomework(obj.getString("description").length()>0 ? obj.getString("description").trim() : "");
        data.setType(6);
        data.flags = obj.optInt("is_delete",0);
        JSONArray arr = obj.getJSONArray("media");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject mObj = arr.getJSONObject(i);

            DiaryAttachment image = new DiaryAttachment();
            image.setLocalId(mObj.getInt("id"));
            image.setStorageKey(mObj.getString("thumb_name"));
            image.setFilePath(mObj.getString("file_name"));
            image.setStorage(SourceType.SERVER);
            image.setRemoteKey(mObj.getString("media_type"));
            int mediaType=mObj.isNull("m_type")?1:mObj.getInt("m_type");
            image.setMediaType(mediaType);

            data.getImages().add(image);
        }

        return data;
    }
    /**
     * Each item is inserted at index 0 as it is parsed, so array [A, B, C] becomes [C, B, A,
     * ...old items]. is_delete and the event dates are not read here.
     */
    public static void prependActivities(@NonNull ArrayList<AlmanacDetail> activities, @NonNull JSONArray array) throws JSONException {
        for (int s = 0; s < array.length(); s++) {
            JSONObject obj = array.getJSONObject(s);

            AlmanacDetail data = new AlmanacDetail();
            data.setLogId(obj.getInt("id"));
            String date = obj.getString("ago_time");
            String time = obj.getString("created_date");
            // NoticeAdapter formats the date as a timestamp, and the oldest item's lastDate is
            // the paging cursor.
            data.setDate(time);
            data.lastDate = time;
            data.setLocation(time);
            data.setSessionName(obj.getString("created_by"));
            data.remark = obj.optString("avatar","");
            data.setHomework(obj.getString("description").length()>0 ? obj.getString("description").trim() : "");
            data.setType(obj.getInt("type_id"));
            String type = obj.getString("ActivityType");
            data.setSubject(type);
            data.setOrder(obj.getInt("read_status"));
            data.setNote(obj.getString("class_name"));
            data.setRemarks(obj.getString("section_name"));
            JSONArray arr = obj.getJSONArray("media");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject mObj = arr.getJSONObject(i);

                DiaryAttachment image = new DiaryAttachment();
                image.setLocalId(mObj.getInt("id"));
                image.setStorageKey(mObj.getString("thumb_name"));
                image.setFilePath(mObj.getString("file_name"));
                image.setStorage(SourceType.SERVER);
                image.setRemoteKey(mObj.getString("media_type"));
                int mediaType=mObj.isNull("m_type")?1:mObj.getInt("m_type");
                image.setMediaType(mediaType);

                data.getImages().add(image);
            }
            activities.add(0,data);
        }

    }
    /**
     * user_id, msg, feedback_id, role, feedback_created_date and media are required. avatar,
     * send_to, paper_name and created_by default to "".
     */
    public static FeedbackData parseFeedback(JSONObject obj) throws JSONException {
        FeedbackData feedback=new FeedbackData();
        feedback.userId = obj.getInt("user_id");
        feedback.description = obj.getString("msg");
        feedback.feedbackId = obj.getInt("feedback_id");
        feedback.profileImage = obj.optString("avatar","");
        feedback.role = obj.getString("role");
        feedback.sendTo = obj.optString("send_to","");
        feedback.paper = obj.optString("paper_name","");
        feedback.createdBy = obj.optString("created_by","");
        feedback.date = obj.getString("feedback_created_date");
        JSONArray arr = obj.getJSONArray("media");


        // Only the first media entry is used, and it is read from "file_path" with no id or
        // thumbnail. An empty array leaves attachment as FeedbackData initialised it.
        if (arr.length() > 0) {
            JSONObject mObj=arr.getJSONObject(0);
            DiaryAttachment attachment=new DiaryAttachment();
            attachment.setFilePath(mObj.getString("file_path"));
            attachment.setStorage(SourceType.SERVER);
            attachment.setRemoteKey(mObj.getString("media_type"));
            attachment.setMediaType(mObj.isNull("m_type")?1:mObj.getInt("m_type"));

            feedback.attachment = attachment;

        }

        return feedback;
    }
}
