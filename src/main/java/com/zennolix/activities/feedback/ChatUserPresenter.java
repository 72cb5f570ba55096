/*
 * Loads the parent chat contacts for a class section and hands them to a ChatUserView.
 * loadChatUsers switches the view to loading, tags the call with a fresh request number, and
 * passes the "result" array of a successful JSON reply to ParentLoadTask. That task builds
 * ChatUser entries in the background, then appends them on the main thread to both the full and
 * the filtered list. detach clears the view so that late callbacks do nothing, and each error path
 * clears loading and shows a message.
 */
package com.zennolix.activities.feedback;

import app.util.MessageUtils;

import android.os.AsyncTask;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.ChatUser;
import com.zennolix.networkOperations.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ChatUserPresenter {

    /**
     * Becomes null after detach, so the request callback and ParentLoadTask both check it before
     * use; ParentLoadTask reaches it through its owner field.
     */
    ChatUserView view;
    /**
     * Only the callback whose captured id still equals this counter is applied: if calls 1 and 2
     * overlap, the reply for 1 compares 1 with 2 and is dropped.
     */
    private int requestId;

    ChatUserPresenter(ChatUserView view) {
        this.view = view;
    }

    public void detach() {
        view = null;
    }

    void loadChatUsers(final int filter_paper_id) {

        view.setLoading(true);
        final int id = ++requestId;
        ApiRequest.getChatUsers(view.getContext(), view.getSession(), 2, filter_paper_id, view.getClassSectionId(), (success, response) -> {

            // A response to a superseded request is ignored.
            if (view == null || id != requestId) return;

            if (!success) {
                view.setLoading(false);
                MessageUtils.showMessage(view.getCoordinatorLayout(), R.string.internet_error);
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject((String) response);
                if (jsonObject.getBoolean("success")) {

                    view.getUserList();
                    view.getFilteredUserList();

                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    // Loading stays on here and is only cleared in onPostExecute after parsing
                    // finishes.
                    new ParentLoadTask(ChatUserPresenter.this).execute(jsonArray);

                } else {
                    view.setLoading(false);
                    MessageUtils.showMessage(view.getCoordinatorLayout(), jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                view.setLoading(false);
                MessageUtils.showMessage(view.getCoordinatorLayout(), R.string.internet_error);
            }
        });
    }

    /**
     * Static, so it holds the presenter only through owner and reads the current view from it when
     * it finishes.
     */
    static class ParentLoadTask extends AsyncTask<JSONArray, Void, Void> {
        private ChatUserPresenter owner;
        private final List<ChatUser> parsed = new ArrayList<>();

        private ParentLoadTask(ChatUserPresenter view) {
            this.owner = view;
        }

        @Override
        protected Void doInBackground(JSONArray... result) {
            try {
                JSONArray jsonArray = result[0];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = jsonArray.getJSONObject(i);
                    ChatUser user = new ChatUser();
                    user.userId = (o.getInt("parent_id"));
                    user.roleId = 5;
                    user.role = ("Parent");
                    user.name = (o.getString("father_name"));
                    user.info = ("");
                    user.studentName = (o.getString("student_name"));
                    user.image = (o.getString("stu_image"));
                    parsed.add(user);
                }
            } catch (Exception e) {
                // Any exception ends parsing.
                // Entries added so far remain, and loading is still cleared in onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The view may have been detached while parsing ran in the background.
            if (owner.view == null) return;
            // Entries are appended to whatever both lists already hold; nothing here clears them
            // first.
            owner.view.getUserList().addAll(parsed);
            owner.view.getFilteredUserList().addAll(parsed);
            owner.view.setLoading(false);
            owner.view.getChatAdapter().notifyDataSetChanged();
        }
    }
}
