/*
 * Handles a leave approval list by loading pages of leave requests into the view's Approval list
 * and sending an approve or reject decision for one entry. After a successful decision, approve
 * removes that entry from the list. Both methods return at once when the view reference is null,
 * and their callbacks check it again before touching the screen. Paging uses the created date of
 * the last loaded entry, so a loadMore call needs a list that is not empty.
 */
package com.zennolix.CEOLogin.approvals.leaves;

import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.models.Approval;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;

import app.prefs.UserPreferences;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveApprovalPresenter {
    /**
     * The screen being driven, which supplies the approvals list, the home screen, the root view
     * and the loaders.
     */
    ApprovalView view;

    public LeaveApprovalPresenter(ApprovalView view) {
        this.view = view;
    }

    /**
     * Posts the chosen status and remark for the entry at position. The progress view is shown and
     * home screen events are disabled here, and the onFinished callback below hides and re-enables
     * them.
     */
    public void approve(final View progress, final int position, final int status, String remark) {
        if (view == null)
            return;

        progress.setVisibility(View.VISIBLE);
        // Kept as an object rather than a position, so the delayed remove below still finds this
        // entry if the list changes in the meantime.
        final Approval approval = view.getApprovals().get(position);
        view.getHomeScreen().disableEvents();

        UserPreferences userInfo = view.getHomeScreen().userInfo;

        // The decision is sent as form fields: the requester's user and role ids, the leave id as
        // master_id, the current user's id as ceo_id, the status and the remark.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", "" + approval.userId);
        builder.add("master_id", "" + approval.id);
        builder.add("ceo_id", "" + userInfo.getUserId());
        builder.add("role_id", "" + approval.roleId);
        builder.add("status", "" + status);
        builder.add("reason", remark);
        FormBody data = builder.build();

        // Goes to ApiClient target APP1. The school code comes from the SchoolCache selection when
        // the user's role id is 100, and from the user's preferences otherwise.
        new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onFailure() {
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object result) {
                if (view == null)
                    return;

                try {
                    JSONObject jObj = new JSONObject((String) result);
                    boolean success = jObj.getBoolean("success");

                    if (success) {
                        // Status 1 shows as Approved and any other value as Rejected, so status 2
                        // gives Rejected.
                        approval.status = status == 1 ? "Approved" : "Rejected";
                        view.refreshItem(position);
                        // The new status stays visible on the row for one second. Then the entry
                        // is removed and the empty-state view is shown once no entries remain.
                        progress.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.getApprovals().remove(approval);
                                view.notityChangedAdapter();
                                view.setNoRecordVisibility(view.getApprovals().size() < 1 ? View.VISIBLE : View.GONE);
                            }
                        }, 1000);
                    } else {
                        MessageUtils.showMessage(view.getRootView(), jObj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                }
            }

            @Override
            public void onFinished() {
                view.getHomeScreen().enableEvents();
                progress.setVisibility(View.GONE);
            }
        }).sendRequest("v1/leaves/leave_approve.json",userInfo.getRoleId() == 100 ?
                SchoolCache.getInstance(userInfo).getSelectedSchool().schoolCode : userInfo.getSchoolCode(), data, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Fetches one page of leave requests and appends it to the view's list. map_for is passed to
     * the request unchanged.
     */
    public void loadLeaves(final boolean loadMore, int map_for) {
        if (view == null)
            return;

        view.setLoading(true);
        // An empty date asks for the first page. With loadMore, the last entry's createdDate is
        // sent as the paging key instead.
        String date = "";
        if (loadMore) {
            date = view.getApprovals().get(view.getApprovals().size() - 1).createdDate;
            view.showBottomLoader();
        }
        ApiRequest.getLeavesForApproval(view.getHomeScreen(), map_for, view.getHomeScreen().userInfo, date, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                if (view == null)
                    return;

                if (success) {
                    try {
                        JSONObject jObj = new JSONObject((String) result);
                        boolean isSuccess = jObj.getBoolean("success");
                        if (isSuccess) {

                            JSONObject response = jObj.getJSONObject("result");
                            view.setTotalPage(response.getInt("no_of_pages"));
                            JSONArray userLeaves = response.getJSONArray("leaves");

                            // A pull-to-refresh in progress replaces the list rather than
                            // appending to it.
                            if (view.getSwipeRefreshLayout().isRefreshing())
                                view.clearData();

                            for (int i = 0; i < userLeaves.length(); i++) {
                                JSONObject curEntry = userLeaves.getJSONObject(i);

                                Approval item = new Approval();
                                item.id = curEntry.getInt("id");
                                item.name = curEntry.getString("name");
                                item.reason = curEntry.getString("reason").trim();
                                item.requestFor = curEntry.getString("leave_request_for");
                                item.roleId = curEntry.getInt("role_id");
                                item.userId = curEntry.getInt("user_id");
                                // A missing leave_status becomes an empty string, while any other
                                // missing field throws and goes to the catch below.
                                item.status = curEntry.optString("leave_status");
                                item.applyDate = curEntry.getString("apply_date");
                                item.createdDate = curEntry.getString("created_date");
                                view.getApprovals().add(item);
                            }
                            view.notityChangedAdapter();
                        } else {
                            MessageUtils.showMessage(view.getRootView(), jObj.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                    }
                }
                // Runs whether or not the request and parsing succeeded, so the loading flag, the
                // empty-state view and the matching loader are reset every time.
                view.setLoading(false);
                view.setNoRecordVisibility(view.getApprovals().size() < 1 ? View.VISIBLE : View.GONE);
                if (loadMore) {
                    view.hideBottomLoader();
                } else {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                }
            }
        });
    }

}
