/*
 * Talks to the server on behalf of a LeaveView. applyLeave posts the filled form and, on success,
 * adds a pending entry locally; loadLeaves fetches the full list and rebuilds the view's list. It
 * holds the view until detachView nulls it, and the callbacks check for that and return early. The
 * swipe refresh state, read when loadLeaves starts, decides which progress indicator it uses and
 * how the adapter is updated.
 */
package app.leave;

import app.prefs.UserPreferences;
import app.util.LoadingDialogHelper;
import app.util.MessageUtils;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;
import com.zennolix.models.ContactInfo;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeavePresenter {
    /**
     * Null after detachView; checked at each entry point and in the callbacks.
     */
    LeaveView view;

    LeavePresenter(LeaveView view){
        this.view=view;
    }

    void applyLeave() {
        if (view==null){
            return;
        }
        // false selects the submit progress bar, not the list-load bar.
        view.showProgressBar(false);
        // Home screen events stay disabled until onFinished re-enables them.
        view.getHomeScreen().disableEvents();
        // Captured as finals because clearForm empties the fields before the success handler
        // builds the local entry from them.
        final String startDate = view.getStartDate();
        final String endDate = view.getEndDate();
        final String reason = view.getReason();
        FormBody.Builder formBuilder = new FormBody.Builder();
        UserPreferences userInfo = view.getHomeScreen().userInfo;
        // Role 4 sends its own user id; other roles send the current student's class id from
        // StudentCache.
        formBuilder.add("user_id", "" + (userInfo.getRoleId() == 4? userInfo.getUserId() : StudentCache.getInstance(userInfo).getCurrentStudent().getClassId()));
        formBuilder.add("role_id", "" + userInfo.getRoleId());
        formBuilder.add("start_date", startDate);
        formBuilder.add("end_date", endDate);
        formBuilder.add("reason", reason);
        // Carries the radio choice code straight from the view.
        formBuilder.add("is_full_day", view.getDayType());
        formBuilder.add("session_id", "" + userInfo.getSessionId());
        FormBody requestBody = formBuilder.build();
        ApiClient apiClient = new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onFailure() {
                if (view==null){
                    return;
                }
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object otherSideResponse) {
                try {
                    if (view==null){
                        return;
                    }
                    JSONObject jobj = new JSONObject((String) otherSideResponse);

                    if (jobj.getBoolean("success")) {

                        // The new entry is built locally instead of reloading: name is
                        // "start-end", phone is "Pending" and email is the reason. For example,
                        // dates A and B give the name "A-B".
                        view.clearForm();
                        ContactInfo leaveInfo = new ContactInfo();
                        leaveInfo.setName(startDate + "-" + endDate);
                        leaveInfo.setPhone("Pending");
                        leaveInfo.setEmail(reason);
                        view.addLeave(leaveInfo);
                    }else {
                        MessageUtils.showMessage(view.getRootView(),
                                jobj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is reported the same way as a network error.
                    MessageUtils.showMessage(view.getRootView(),R.string.internet_error);
                }
            }

            @Override
            public void onFinished() {
                if (view==null){
                    return;
                }
                // Undoes the three steps taken before the request: submit bar, loading dialog and
                // disabled events.
                view.hideProgressBar(false);
                // Closes the "Please wait" dialog that LeaveFragment showed before applying.
                LoadingDialogHelper.dismissLoader(view.getHomeScreen());
                view.getHomeScreen().enableEvents();
            }
        });
        apiClient.sendRequest("attendances/leave_apply.json", view.getHomeScreen().userInfo.getSchoolCode(), requestBody, false,ApiClient.RequestTarget.APP1);

    }
    void loadLeaves() {
        if (view==null){
            return;
        }
        // Read once, so the response handler undoes the indicator this call chose even if the
        // spinner state changes in the meantime.
        final boolean refreshing = view.getSwipeRefreshLayout().isRefreshing();
        if (!refreshing) {
            // Shows the list-load bar, which also makes LeaveFragment refuse pull-to-refresh until
            // the response arrives.
            view.showProgressBar(true);
        }
        ApiRequest.getLeaves(view.getHomeScreen(), view.getHomeScreen().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean status, Object resultObject) {
                if (view==null){
                    return;
                }
                if (refreshing) {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                } else {
                    view.hideProgressBar(true);
                }
                try {
                    if (status) {
                        JSONObject object = new JSONObject((String) resultObject);
                        if (object.getBoolean("success")) {
                            JSONArray mArray = object.getJSONArray("result");
                            // Full replace: the list is cleared and rebuilt from the "result"
                            // array.
                            view.getLeaveList().clear();
                            for (int i = 0; i < mArray.length(); i++) {

                                JSONObject leave = mArray.getJSONObject(i);
                                // ContactInfo fields are reused: name holds the date, phone the
                                // status, email the reason and code the admin's reason.
                                ContactInfo leaveInfo = new ContactInfo();
                                leaveInfo.setName(leave.getString("date"));
                                leaveInfo.setPhone(leave.getString("leave_status"));
                                leaveInfo.setEmail(leave.getString("reason"));
                                leaveInfo.code = leave.getString("admin_reason");
                                view.getLeaveList().add(leaveInfo);
                            }
                            // A refresh only notifies the existing adapter; a first load builds a
                            // new one.
                            if (refreshing) {
                                view.refreshAdapter();
                            }else {
                                view.setAdapter();
                            }
                        }else {
                            MessageUtils.showMessage(view.getRootView(),
                                    object.getString("message"));
                        }

                    } else {
                        MessageUtils.showMessage(view.getRootView(),
                                R.string.internet_error);
                    }

                } catch (Exception e) {
                    // Any parse error or missing key is only logged; the indicator was already
                    // reset above.
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Called from onDestroyView; later callbacks find null and skip all UI work.
     */
    void detachView() {
        this.view=null;
    }
}
