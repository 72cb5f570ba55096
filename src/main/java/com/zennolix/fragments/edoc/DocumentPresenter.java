/*
 * Loads, deletes and uploads a user's documents, and loads a staff list, on behalf of a
 * DocumentView, turning JSON replies into entries of the view's lists. Each operation shows a
 * progress indicator and sends an asynchronous request built from the HomeScreen's userInfo. On
 * reply it checks that the view is still attached, hides the indicator, and either updates the
 * view or shows a toast. The view reference is the only state; detachView nulls it so replies that
 * arrive later are dropped. A non-empty staff list chains into loadDocuments, and a successful
 * upload reloads the documents too.
 */
package com.zennolix.fragments.edoc;

import app.util.MessageUtils;

import android.view.View;
import android.widget.ProgressBar;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.fragments.edoc.models.DocumentType;
import com.zennolix.models.User;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;
import com.zennolix.networkOperations.ApiClient;

import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentPresenter {

    /**
     * Null once detachView has run; each method and callback tests it before use, so a reply
     * arriving after detaching touches no view state.
     */
    DocumentView view;

    public DocumentPresenter(DocumentView view) {
        this.view = view;
    }

    public void loadDocuments()
    {
        if (view == null)
            return;

        view.setLoadingVisible(View.VISIBLE);

        HomeScreen homeScreen = view.getHomeScreen();

        // view.getUserId() picks whose documents are fetched, passed alongside the signed-in
        // userInfo.
        ApiRequest.getDocuments(homeScreen, homeScreen.userInfo, view.getUserId(), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {

                if (view == null)
                    return;
                // The indicator is hidden before the success check, so a failed request clears it
                // too; a failed request shows no toast.
                view.setLoadingVisible(View.GONE);

                if (!success)
                    return;

                try {
                    JSONObject jsonObject = new JSONObject((String)response);

                    if (jsonObject.getBoolean("success")) {
                        // The view is cleared before both loops below, which only append.
                        view.clear();
                        jsonObject = jsonObject.getJSONObject("result");

                        JSONArray jsonArray = jsonObject.getJSONArray("document_types");
                        JSONObject jsonSpecification;

                        for (int i = 0; i < jsonArray.length(); i++) {

                            jsonSpecification = jsonArray.getJSONObject(i);

                            DocumentType type = new DocumentType();

                            // id and name are required: a missing key throws JSONException, caught
                            // below, which shows the internet error toast and leaves whatever was
                            // already appended in place.
                            type.id = jsonSpecification.getInt("id");
                            type.name = jsonSpecification.getString("name");

                            view.getDocumentTypes().add(type);
                        }

                        jsonArray = jsonObject.getJSONArray("lists");
                        JSONObject jsonDocumentHistory;

                        for (int i = 0; i < jsonArray.length(); i++) {

                            jsonDocumentHistory = jsonArray.getJSONObject(i);

                            HashMap<String, String> listMap = new HashMap<>();

                            // The id is stored as text, e.g. 42 becomes "42". created and
                            // media_type use optString, so a missing key yields an empty string
                            // instead of failing; the other four keys are required.
                            listMap.put("id", "" + jsonDocumentHistory.getInt("id"));
                            listMap.put("name", jsonDocumentHistory.getString("name"));
                            listMap.put("date", jsonDocumentHistory.optString("created"));
                            listMap.put("media_type", jsonDocumentHistory.optString("media_type"));
                            listMap.put("document_type", jsonDocumentHistory.getString("document_type"));
                            listMap.put("url", jsonDocumentHistory.getString("url"));

                            view.getListItems().add(listMap);
                            // Runs once per appended row, so an empty lists array appends nothing
                            // and sends no notification.
                            view.notifyListChanged();
                        }
                    } else {
                        MessageUtils.showToast(homeScreen, jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    // Any exception lands here, including a non-String response failing the cast,
                    // and is reported as an internet error.
                    e.printStackTrace();
                    MessageUtils.showToast(homeScreen, R.string.internet_error);
                }
            }
        });
    }

    /**
     * Removes the row at position from the view's list once the server confirms deleting
     * documentId; progressBar is the caller's own indicator, and HomeScreen events stay disabled
     * until the reply.
     */
    public void deleteDocument(final int position, String documentId, final ProgressBar progressBar){

        if (view == null)
            return;

        progressBar.setVisibility(View.VISIBLE);
        final HomeScreen homeScreen = view.getHomeScreen();
        homeScreen.disableEvents();
        ApiRequest.deleteDocuments(homeScreen, homeScreen.userInfo, documentId, new ApiRequest.ApiRequestListener() {

            @Override
            public void result(boolean success, Object response) {
                // Events come back even when the view has detached meanwhile. A detached view
                // returns here, before the progress bar is hidden.
                homeScreen.enableEvents();
                if (view == null)
                    return;
                progressBar.setVisibility(View.GONE);
                try {
                    // The callback's success argument is not read; the outcome rests on the parsed
                    // reply's own success field, and only a JSONException is caught.
                    JSONObject jsonObject = new JSONObject((String)response);

                    if (jsonObject.getBoolean("success")) {
                        // position is the index captured when deletion began, so the list must
                        // still hold that row at that index when the reply arrives.
                        view.getListItems().remove(position);
                        view.notifyListChanged();
                    } else {
                        MessageUtils.showToast(homeScreen, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showToast(homeScreen, R.string.internet_error);
                }
            }
        });
    }

    /**
     * Posts a form naming fileName as both url and image_url, with the selected document type, the
     * signed-in user's id as creator and updater, the target user id, the session id and a fixed
     * media_type of 1.
     */
    public void uploadDocument(String fileName) {
        if (view == null)
            return;

        view.setUploadProgressVisible(View.VISIBLE);

        final HomeScreen homeScreen = view.getHomeScreen();

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("url", fileName);
        // getSelectedDocumentType() must return a type here; its id is sent as text.
        formBody.add("document_type", "" + view.getSelectedDocumentType().id);
        formBody.add("created_by", "" + homeScreen.userInfo.getUserId());
        formBody.add("updated_by", "" + homeScreen.userInfo.getUserId());
        formBody.add("user_id", view.getUserId());
        formBody.add("session_id", "" + view.getHomeScreen().userInfo.getSessionId());
        formBody.add("media_type", "1");
        formBody.add("image_url", fileName);

        // Device parameters are appended to the same builder, so this must precede
        // formBody.build() in the send call below.
        ApiClient.addDeviceParams(homeScreen, formBody, homeScreen.userInfo);

        ApiClient apiClient = new ApiClient(homeScreen, new ResultCallback() {


            @Override
            public void onFailure() {
                if (view == null)
                    return;

                MessageUtils.showToast(homeScreen, R.string.internet_error);
            }

            @Override
            public void onSuccess(Object result) {
                if (view == null)
                    return;
                try {
                    JSONObject jsonObject = new JSONObject((String) result);

                    if (jsonObject.getBoolean("success")) {

                        view.onUploadSucceeded();
                        // The upload reply nests its message under messages, whereas the other
                        // calls read a top-level message.
                        MessageUtils.showToast(view.getHomeScreen(), jsonObject.getJSONObject("messages").getString("message"));
                        // A successful upload reloads the whole list from the server rather than
                        // inserting the new row.
                        loadDocuments();
                    } else {
                        MessageUtils.showToast(view.getHomeScreen(), jsonObject.getJSONObject("messages").getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.showToast(view.getHomeScreen(), R.string.internet_error);
                }
            }

            @Override
            public void onFinished() {
                // The upload path never calls disableEvents itself, yet events are re-enabled here
                // on every outcome, also when the view has detached meanwhile.
                homeScreen.enableEvents();
                if (view == null)
                    return;

                view.setUploadProgressVisible(View.GONE);
            }
        });

        // Role 100 sends the code of the school selected in the cache, everyone else their own
        apiClient.sendRequest("verification_documents", homeScreen.userInfo.getRoleId() == 100 ? SchoolCache.getInstance(homeScreen.userInfo).getSelectedSchool().schoolCode : homeScreen.userInfo.getSchoolCode()
                , formBody.build(), false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Fetches the staff list into the view; the loading indicator is hidden on every branch that
     * does not go on to loadDocuments.
     */
    public void loadStaffList()
    {
        if (view == null)
            return;

        view.setLoadingVisible(View.VISIBLE);

        final HomeScreen homeScreen = view.getHomeScreen();

        ApiRequest.getStaffList(homeScreen, homeScreen.userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (view == null)
                    return;
                // A failed request hides the indicator without a toast.
                if (!success) {
                    view.setLoadingVisible(View.GONE);
                    return;
                }
                try {
                    JSONObject object = new JSONObject((String)response);
                    if (object.getBoolean("success")) {

                        // Cleared first, so repeated calls replace the list rather than appending
                        // duplicates.
                        view.getStaffList().clear();

                        JSONArray jsonArray = object.getJSONArray("result");
                        JSONObject jsonObject;

                        for (int i = 0; i < jsonArray.length(); i++) {

                            jsonObject = jsonArray.getJSONObject(i);

                            User user = new User();

                            // All four fields are required; a missing one throws, is caught below,
                            // and leaves the list partly filled.
                            user.id = jsonObject.getInt("id");
                            user.name = jsonObject.getString("name");
                            user.role_id = jsonObject.getInt("role_id");
                            user.role_name = jsonObject.getString("role_name");
                            view.getStaffList().add(user);
                        }

                        // The indicator stays visible on this branch because loadDocuments shows
                        // it again and hides it in its own callback.
                        if (view.getStaffList().size() > 0) {
                            view.showStaffSelector();
                            loadDocuments();
                        } else {
                            view.setLoadingVisible(View.GONE);
                            MessageUtils.showToast(homeScreen, "Staff data not found");
                        }
                    } else {
                        view.setLoadingVisible(View.GONE);
                        MessageUtils.showToast(homeScreen, object.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    view.setLoadingVisible(View.GONE);
                    MessageUtils.showToast(homeScreen, R.string.internet_error);
                }
            }
        });
    }

    /**
     * Replies already in flight still arrive, but stop at their null checks.
     */
    public void detachView() {
        view = null;
    }
}
