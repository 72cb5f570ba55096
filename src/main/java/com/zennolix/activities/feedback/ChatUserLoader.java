package com.zennolix.activities.feedback;

import app.util.MessageUtils;

import android.os.AsyncTask;
import android.view.View;

import com.zennolix.models.ChatUser;
import com.zennolix.networkOperations.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Loads chat users for the attached view. A call for the class already loading is dropped, a
 * response superseded by a later call is ignored, and parsing happens in a background task that
 * refills the view's list.
 */
public class ChatUserLoader {
    private boolean loading;
    private Object pendingClassId;
    private int requestId;
    private ChatUserListView view;

    ChatUserLoader(ChatUserListView view) {
        this.view = view;
    }

    void loadChatUsers() {
        // A call made while a request for the same class is pending is dropped. The loading flag is
        // cleared only when a response arrives while a view is still attached.
        if (loading && Objects.equals(pendingClassId, view.getClassId())) {
            return;
        }
        loading = true;
        pendingClassId = view.getClassId();
        final int id = ++requestId;
        // The class id is 0 when no class or the "All Class" entry is selected.
        ApiRequest.getChatUsers(view.getContext(), view.getSession(), 1, view.getUserType(), view.getClassId(), (success, response) -> {
            // After detach() the fragment's views are gone, so the response is ignored and the
            // flag stays set.
            if (view == null) {
                return;
            }
            // A response to a superseded request is ignored.
            if (id != requestId) {
                return;
            }
            loading = false;
            if (success) {
                try {
                    JSONObject jsonObject = new JSONObject((String)response);
                    if (jsonObject.getBoolean("success")) {
                        new ChatUserParseTask(view).execute(jsonObject.getJSONArray("result"));
                    } else {
                        view.hideRefreshing();
                        MessageUtils.showMessage(view.getRootView(), jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    view.hideRefreshing();
                }
            } else {
                view.hideRefreshing();
            }
        });
    }

    public void detach() {
        view = null;
    }


    static class ChatUserParseTask extends AsyncTask<JSONArray, Void, Void> {
        private ChatUserListView view;
        private final List<ChatUser> parsed = new ArrayList<>();

        private ChatUserParseTask(ChatUserListView view) {
            this.view = view;
        }

        @Override
        protected void onPreExecute() {
            view.showRefreshing();
        }

        @Override
        protected Void doInBackground(JSONArray... jsonArrays) {
            try {
                JSONArray feedbackArray = jsonArrays[0];
                for (int f = 0; f < feedbackArray.length(); f++) {
                    JSONObject feedbackObject = feedbackArray.getJSONObject(f);
                    ChatUser chatUser = new ChatUser();
                    String avatar;
                    // Missing role_id falls back to the view's user type, and missing created_date
                    // to an empty string.
                    chatUser.roleId = feedbackObject.optInt("role_id", view.getUserType());
                    chatUser.createdDate = feedbackObject.optString("created_date", "");
                    // is_read and the branch fields are required. A missing one throws and stops
                    // the loop at that entry.
                    chatUser.isRead = feedbackObject.getInt("is_read");
                    // Type 5 lists parents (with their student), otherwise staff members
                    if (view.getUserType() == 5) {
                        chatUser.userId = feedbackObject.getInt("parent_id");
                        chatUser.name = feedbackObject.getString("father_name");
                        chatUser.classSection = feedbackObject.getString("class_section");
                        chatUser.studentName = feedbackObject.getString("student_name");
                        avatar = feedbackObject.getString("stu_image");
                    } else {
                        chatUser.userId = feedbackObject.getInt("user_id");
                        chatUser.name = feedbackObject.getString("staff_name");
                        chatUser.role = feedbackObject.getString("role");
                        avatar = feedbackObject.getString("avatar");
                    }
                    chatUser.image = avatar;
                    parsed.add(chatUser);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (view == null) {
                return;
            }
            view.hideRefreshing();
            // Clearing before adding the parsed entries makes a refresh replace the list instead of
            // appending to it.
            view.getChatUsers().clear();
            view.getChatUsers().addAll(parsed);
            // An empty list shows the empty view instead of notifying the adapter.
            if (view.getChatUsers().size() > 0) {
                view.setNoRecordVisibility(View.GONE);
                view.getAdapter().notifyDataSetChanged();
            } else {
                view.setNoRecordVisibility(View.VISIBLE);
            }
        }
    }

}
