/*
 * Loads data for the visitor screen and submits its form, reporting back through VisitorView. Each
 * network call first shows a progress state and disables the host's events, and its callbacks
 * restore them afterwards. detach clears the view reference, and every callback checks for null
 * first, so replies that arrive after the screen is gone are dropped. Class sections come from
 * ClassSectionCache when it already has entries; otherwise they are fetched and the cache is
 * rebuilt from the reply.
 */
package com.zennolix.fragments.visitor;

import app.util.MessageUtils;

import android.view.View;
import android.widget.TextView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.models.Specification;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorPresenter {

    /**
     * Null after detach; callbacks test this before any use.
     */
    private VisitorView view;

    public VisitorPresenter(VisitorView view) {
        this.view = view;
    }

    public void detach() {
        view = null;
    }

    public void loadUsers(int contactToId, int classSectionId) {
        // Builds the query from the role id and class level, plus the session id added below. For
        // example, role 16 and class 0 give
        // visitors/getUserList?role_id=16&class_section_id=0&session_id=<id>, sent with an empty
        // form body.
        String rollFilter = "?role_id=" + contactToId + "&class_section_id=" + classSectionId;
        view.showLoading(View.VISIBLE);
        view.getHostActivity().disableEvents();

        FormBody requestBody = new FormBody.Builder().build();
        ApiClient apiClient = new ApiClient(view.getHostActivity(), new ResultCallback() {
            @Override
            public void onSuccess(Object output) {
                if (view == null) {
                    return;
                }
                try {
                    JSONObject parent = new JSONObject((String) output);
                    // A JSON "code" of 200 marks success. "Other" with id 0 always goes first, so
                    // the picker offers a free-text choice even when the server returns no users.
                    if (parent.getInt("code") == 200) {
                        ArrayList<User> users = new ArrayList<>();
                        User firstUser = new User();
                        firstUser.id = 0;
                        firstUser.name = "Other";
                        users.add(firstUser);

                        JSONArray array = parent.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject userObj = array.getJSONObject(i);
                            User user = new User();
                            user.id = userObj.getInt("id");
                            user.name = userObj.getString("name");
                            users.add(user);
                        }

                        view.showUsers(users);
                    } else {
                        // On any other code the server's own message is shown.
                        MessageUtils.showMessage(view.getHostActivity(), parent.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getHostActivity(), R.string.internet_error);
                }
            }

            @Override
            public void onFailure() {
                if (view == null) {
                    return;
                }
                MessageUtils.showMessage(view.getHostActivity(), R.string.internet_error);
            }

            @Override
            public void onFinished() {
                if (view == null) {
                    return;
                }
                // Events and the loading bar are restored here rather than in onSuccess or
                // onFailure.
                view.getHostActivity().enableEvents();
                view.showLoading(View.GONE);
            }
        });
        apiClient.sendRequest("visitors/getUserList" + rollFilter + "&session_id=" + view.getHostActivity().userInfo.getSessionId(),
                view.getHostActivity().userInfo.getSchoolCode(), requestBody, true, ApiClient.RequestTarget.APP1);
    }

    public void submitVisitor(String name, String mobile, String address, String purpose,
                              int toRoleId, int toUserId, TextView contactPersonView,
                              String photo, String documents, int classSectionId, String cardId) {
        view.showUploading(View.VISIBLE);
        view.getHostActivity().disableEvents();

        FormBody.Builder builder = new FormBody.Builder();
        // Every value is sent as a string form field, with the numeric ids turned into text by
        // concatenation.
        builder.add("name", name);
        builder.add("mobile_no", mobile);
        builder.add("session_id", "" + view.getHostActivity().userInfo.getSessionId());
        builder.add("address", address);
        builder.add("purpose", purpose);
        // The contact person is read from whichever view the activity passed: the free-text input
        // or the chosen user name.
        builder.add("contact_person", contactPersonView.getText().toString().trim());
        builder.add("to_user_id", "" + toUserId);
        builder.add("to_role_id", "" + toRoleId);
        builder.add("photo", photo);
        builder.add("documents", documents);
        builder.add("dn_name", view.getHostActivity().userInfo.getSchoolCode());
        builder.add("created_by", "" + view.getHostActivity().userInfo.getUserId());
        builder.add("class_section_id", "" + classSectionId);
        builder.add("card_id", "" + cardId);

        FormBody requestBody = builder.build();
        ApiClient apiClient = new ApiClient(view.getHostActivity(), new ResultCallback() {
            @Override
            public void onSuccess(Object output) {
                if (view == null) {
                    return;
                }
                try {
                    JSONObject parent = new JSONObject((String) output);
                    // The boolean "success" field decides the outcome, and only on success is the
                    // form reset; the server's message is shown either way.
                    if (parent.getBoolean("success")) {
                        MessageUtils.showMessage(view.getHostActivity(), parent.getString("message"));
                        view.resetForm();
                    } else {
                        MessageUtils.showMessage(view.getHostActivity(), parent.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getHostActivity(), R.string.internet_error);
                }
            }

            @Override
            public void onFailure() {
                if (view == null) {
                    return;
                }
                MessageUtils.showMessage(view.getHostActivity(), R.string.internet_error);
            }

            @Override
            public void onFinished() {
                if (view == null) {
                    return;
                }
                view.getHostActivity().enableEvents();
                view.showUploading(View.GONE);
            }
        });
        apiClient.sendRequest("visitors.json", view.getHostActivity().userInfo.getSchoolCode(), requestBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * With canShow false the call only fills the cache; with true it also opens the class picker,
     * either straight from cache or after the fetch.
     */
    public void loadSpecifications(final boolean canShow) {
        if (view == null) {
            return;
        }
        ClassSectionCache cache = ClassSectionCache.getInstance("[]", false);
        ArrayList<Specification> list = cache.getSpecifications();
        // An empty cache triggers a fetch, and the cache is reset and rebuilt from the returned
        // string before it is shown.
        if (list.size() < 1) {
            view.showLoading(View.VISIBLE);
            view.getHostActivity().disableEvents();
            ApiRequest.getClassSections(view.getHostActivity(), view.getHostActivity().userInfo.getSchoolCode(),
                    1000, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean isSuccess, Object data) {
                    if (view == null) {
                        return;
                    }
                    view.getHostActivity().enableEvents();
                    view.showLoading(View.GONE);
                    if (isSuccess) {
                        ClassSectionCache.reset();
                        ClassSectionCache cache = ClassSectionCache.getInstance((String) data, true);
                        if (canShow) {
                            view.showSpecifications(cache.getSpecifications());
                        }
                    } else {
                        MessageUtils.showMessage(view.getHostActivity(), R.string.internet_error);
                    }
                }
            });
        } else {
            if (canShow) {
                view.showSpecifications(cache.getSpecifications());
            }
        }
    }
}
