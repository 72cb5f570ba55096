/*
 * Fills an ApprovalView with pending event requests page by page and posts approve or reject
 * decisions for single rows. loadApprovals appends the parsed rows, or replaces them during a pull
 * refresh, then resets the loading flag, the empty view and the spinners. changeStatus disables
 * host events, posts the status form, marks the row and removes it shortly after. Both methods
 * work on the list from getApprovals and redraw through refreshItem and notityChangedAdapter.
 */
package com.zennolix.CEOLogin.approvals.leaves;

import android.view.View;

import app.prefs.UserPreferences;
import app.util.MessageUtils;
import app.util.UiUtils;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.models.Approval;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRequestPresenter {

    /**
     * Set once in the constructor; the callbacks read it when they run, not when the request was
     * made.
     */
    ApprovalView view;

    public EventRequestPresenter(ApprovalView view) {
        this.view = view;
    }

    public void changeStatus(final View itemView,
                             final int position,
                             final int status,
                             String comment) {

        if (view == null) return;

        // The row's indicator view is shown now and hidden in onFinished.
        itemView.setVisibility(View.VISIBLE);

        // The object is captured so the update and the delayed removal act on this request even if
        // the list shifts.
        final Approval approval = view.getApprovals().get(position);

        view.getHomeScreen().disableEvents();

        UserPreferences userInfo = view.getHomeScreen().userInfo;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("event_request_id", "" + approval.id);
        // The decider is identified by username here, whereas ActivityPresenter sends user and
        // role ids.
        builder.add("approved_by", userInfo.getUsername());
        builder.add("status", "" + status);
        builder.add("reason", comment);
        FormBody body = builder.build();

        // For role 100 the school selected in SchoolCache is used; other roles use their own
        // school code.
        new ApiClient(view.getHomeScreen(), new ResultCallback() {

            @Override
            public void onFailure() {
                MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object result) {

                if (view == null) return;

                try {
                    JSONObject jsonObject = new JSONObject((String)result);
                    if (jsonObject.getBoolean("success")) {
                        // Status 1 means approved, anything else rejected
                        approval.status = status == 1 ? "Approved" : "Rejected";
                        view.refreshItem(position);
                        // The row shows its new status first and is removed 500 ms later. The
                        // removal looks up the same item, so the list may shift in between.
                        itemView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.getApprovals().remove(approval);
                                view.notityChangedAdapter();
                                view.setNoRecordVisibility(view.getApprovals().size() < 1 ? View.VISIBLE : View.GONE);
                            }
                        }, 500);
                    } else {
                        // A refusal from the server shows its message and leaves the row and its
                        // status unchanged.
                        MessageUtils.showSnackbar(view.getRootView(), jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                }
            }

            @Override
            public void onFinished() {
                view.getHomeScreen().enableEvents();
                itemView.setVisibility(View.GONE);
            }
        }).sendRequest("v1/event_request/change_status", userInfo.getRoleId() == 100
                ? SchoolCache.getInstance(userInfo).getSelectedSchool().schoolCode
                : userInfo.getSchoolCode(), body, false, ApiClient.RequestTarget.APP1);
    }

    public void loadApprovals(final boolean loadMore) {

        if (view == null) return;
        view.setLoading(true);
        // The first page uses an empty date. Load-more sends the createdDate of the last row, so
        // the list must not be empty.
        String date = "";
        if (loadMore) {
            date = view.getApprovals().get(view.getApprovals().size() - 1).createdDate;
            view.showBottomLoader();
        }

        ApiRequest.getEventRequestsForApproval(view.getHomeScreen(), view.getHomeScreen().userInfo, date, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean isSuccess, Object data) {
                if (view == null) return;
                if (isSuccess) {
                    try {
                        JSONObject jObjectdata = new JSONObject((String) data);
                        if (jObjectdata.getBoolean("success")) {
                            JSONObject jobj = jObjectdata.getJSONObject("result");
                            view.setTotalPage(jobj.getInt("no_of_pages"));
                            JSONArray jsonArray = jobj.getJSONArray("lists");
                            // Rows are cleared only while the pull-to-refresh spinner shows, so
                            // first loads and load-more append to what is there.
                            if (view.getSwipeRefreshLayout().isRefreshing()) view.clearData();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jObjectdata = jsonArray.getJSONObject(i);
                                Approval approval = new Approval();
                                approval.id = jObjectdata.getInt("id");
                                approval.name = jObjectdata.getString("requested_by");
                                // Joined into one display string with newlines; getString throws
                                // on any missing key, which ends the loop with earlier rows
                                // already added.
                                approval.requestFor = jObjectdata.getString("event_request") + "\n" + jObjectdata.getString("event_description") + "\n\nStar date: " + jObjectdata.getString("start_date") + "\nEnd date: " + jObjectdata.getString("end_date");
                                // optString gives an empty status when the key is absent, where
                                // getString would throw.
                                approval.status = jObjectdata.optString("leave_status");
                                approval.createdDate = jObjectdata.getString("created_date");
                                // timeAgo is worked out once from createdDate at load time.
                                approval.timeAgo = UiUtils.formatTimeDuration(approval.createdDate);
                                view.getApprovals().add(approval);
                            }
                            view.notityChangedAdapter();
                        } else {
                            MessageUtils.showSnackbar(view.getRootView(), jObjectdata.getJSONObject("messages").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                    }
                }
                // Shared tail for each response received while attached: loading is cleared, the
                // empty view shows if no rows remain, and the bottom loader or the refresh spinner
                // is hidden, depending on how the load began.
                view.setLoading(false);
                view.setNoRecordVisibility(view.getApprovals().size() < 1 ? View.VISIBLE : View.GONE);
                if (loadMore) view.hideBottomLoader();
                else view.getSwipeRefreshLayout().setRefreshing(false);

            }
        });
    }
}
