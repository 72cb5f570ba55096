/*
 * Lists pending expense requests in an ApprovalView page by page and posts approve or reject
 * decisions for single rows. loadApprovals appends parsed rows, or replaces them during a pull
 * refresh, and then always resets the loading and empty-view state. changeStatus blocks host
 * events while it posts the status form, then marks the row and removes it half a second later. It
 * works only through the view's shared list and redraw methods, so the view owns all screen state.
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

public class ExpensePresenter {

    /**
     * Assigned in the constructor and read by each callback when it fires.
     */
    ApprovalView view;

    public ExpensePresenter(ApprovalView view) {
        this.view = view;
    }

    public void changeStatus(final View itemView,
                             final int position,
                             final int status,
                             String comment) {

        if (view == null) return;

        // Indicator on the row, made visible here and hidden again in onFinished.
        itemView.setVisibility(View.VISIBLE);

        // Holding the object rather than the index lets the later removal find this request after
        // other rows move.
        final Approval approval = view.getApprovals().get(position);

        view.getHomeScreen().disableEvents();

        UserPreferences userInfo = view.getHomeScreen().userInfo;
        FormBody.Builder builder = new FormBody.Builder();
        // The form carries the expense id, the approver's username, the numeric status and the
        // free-text reason.
        builder.add("expense_request_id", "" + approval.id);
        builder.add("approved_by", userInfo.getUsername());
        builder.add("status", "" + status);
        builder.add("reason", comment);
        FormBody body = builder.build();

        // The school code comes from SchoolCache's selected school for role 100, otherwise from
        // the user's own record.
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
                        approval.status = status == 1 ? "Approved" : "Rejected";
                        view.refreshItem(position);
                        // Removal waits 500 ms so the new status is visible first. It removes
                        // the decided item itself, so the list may change in the meantime.
                        itemView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.getApprovals().remove(approval);
                                view.notityChangedAdapter();
                                view.setNoRecordVisibility(view.getApprovals().size() < 1 ? View.VISIBLE : View.GONE);
                            }
                        }, 500);
                    } else {
                        // On a refusal the server's message is shown and the row keeps its old
                        // status.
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
        }).sendRequest("v1/expense_request/chage_status", userInfo.getRoleId() == 100
                ? SchoolCache.getInstance(userInfo).getSelectedSchool().schoolCode
                : userInfo.getSchoolCode(), body, false, ApiClient.RequestTarget.APP1);
    }

    public void loadApprovals(final boolean loadMore) {

        if (view == null) return;
        view.setLoading(true);
        // An empty date fetches the first page. Load-more uses the createdDate of the last row as
        // its cursor, which needs at least one row.
        String date = "";
        if (loadMore) {
            date = view.getApprovals().get(view.getApprovals().size() - 1).createdDate;
            view.showBottomLoader();
        }
        ApiRequest.getExpenseForApproval(view.getHomeScreen(), view.getHomeScreen().userInfo, date, new ApiRequest.ApiRequestListener() {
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
                            // Only a pull refresh, detected by the spinner, empties the list
                            // before the new page is added.
                            if (view.getSwipeRefreshLayout().isRefreshing()) view.clearData();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jObjectdata = jsonArray.getJSONObject(i);
                                Approval approval = new Approval();
                                approval.id = jObjectdata.getInt("id");
                                approval.name = jObjectdata.getString("requested_by");
                                // Builds the display text from the purpose and the amount string
                                // with a rupee sign; a missing key throws and stops the loop
                                // partway through.
                                approval.requestFor = jObjectdata.getString("request_for") + "\nAmount: ₹" + jObjectdata.getString("amount");
                                // Read leniently: an absent key gives an empty status instead of
                                // an exception.
                                approval.status = jObjectdata.optString("leave_status");
                                approval.createdDate = jObjectdata.getString("created_date");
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
                // Runs after each attached response, success or failure, so the loading flag, the
                // empty view and the spinner that started this load are put back.
                view.setLoading(false);
                view.setNoRecordVisibility(view.getApprovals().size() < 1 ? View.VISIBLE : View.GONE);
                if (loadMore) view.hideBottomLoader();
                else view.getSwipeRefreshLayout().setRefreshing(false);

            }
        });
    }
}
