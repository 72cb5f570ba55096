/*
 * Loads pending activities into an ActivityView page by page and sends approve or reject decisions
 * for single rows. loadActivities sets the loading flag and requests a page, continuing from the
 * last row when loading more; it appends the rows, or replaces them during a pull refresh.
 * changeStatus posts a status form, marks the row and removes it a second later. setAdapter must
 * be called before a changeStatus succeeds, since that path notifies the adapter directly.
 * detachView nulls the view, and the callbacks return early once it is gone.
 */
package com.zennolix.CEOLogin.approvals.leaves;

import android.view.View;

import app.activity.ActivityView;
import app.prefs.UserPreferences;
import app.util.MessageUtils;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ActivityParser;
import com.zennolix.common.SchoolCache;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPresenter {

    /**
     * Set only through setAdapter; changeStatus uses it to redraw the changed row, while list
     * reloads go through the view.
     */
    private AlmanacAdapter adapter;

    private ActivityView view;

    public ActivityPresenter(ActivityView view) {
        this.view = view;
    }

    /**
     * Call when the screen is torn down; pending callbacks then return early instead of touching a
     * dead view.
     */
    public void detachView() {
        view = null;
    }

    public void changeStatus(final View itemView, final int position, final int status, String comment) {

        if (view == null) return;

        // The passed row view is shown while the request runs and hidden again in onFinished.
        itemView.setVisibility(View.VISIBLE);

        // The row object is captured, not its index, so the delayed removal targets this item even
        // if positions shift.
        final Almanac request = view.getAlmanacList().get(position);

        // Kept in a local so onFinished can still re-enable events after detachView has nulled the
        // view.
        final HomeScreen homeScreen = view.getHomeScreen();
        homeScreen.disableEvents();

        UserPreferences userInfo = view.getHomeScreen().userInfo;
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("activity_id", "" + request.logId);
        builder.add("user_id", "" + userInfo.getUserId());
        builder.add("role_id", "" + userInfo.getRoleId());
        builder.add("status", "" + status);
        builder.add("reason", comment);
        FormBody body = builder.build();

        // Role 100 posts against the school chosen in SchoolCache; any other role uses the user's
        // own school code.
        new ApiClient(view.getHomeScreen(), new ResultCallback() {

            @Override
            public void onFailure() {
                if (view == null) return;
                MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object result) {

                if (view == null) return;

                try {
                    JSONObject jsonObject = new JSONObject((String)result);
                    if (jsonObject.getBoolean("success")) {
                        // The new status is written before the redraw, so the row shows it for the
                        // second before it is removed.
                        request.status = status;
                        adapter.notifyItemChanged(position);
                        itemView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // When the list no longer holds this row, remove returns false and
                                // the adapter and empty view are left alone.
                                if (view == null || !view.getAlmanacList().remove(request)) return;
                                view.notityChangedAdapter();
                                view.setNoRecordVisibility(view.getAlmanacList().size() < 1 ? View.VISIBLE : View.GONE);
                            }
                        }, 1000);
                    } else {
                        MessageUtils.showSnackbar(view.getRootView(), jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                }
            }

            @Override
            public void onFinished() {
                homeScreen.enableEvents();
                itemView.setVisibility(View.GONE);
            }
        }).sendRequest("v1/activity/approveReject", userInfo.getRoleId() == 100
                ? SchoolCache.getInstance(userInfo).getSelectedSchool().schoolCode
                : userInfo.getSchoolCode(), body, false, ApiClient.RequestTarget.APP1);
    }

    public void setAdapter(AlmanacAdapter adapter) {
        this.adapter = adapter;
    }

    public void loadActivities(final boolean loadMore) {

        if (view == null) return;
        view.setLoading(true);
        // An empty date asks for the first page. Load-more sends the location field of the last
        // row as the cursor, so the list must not be empty then.
        String date = "";
        if (loadMore) {
            date = view.getAlmanacList().get(view.getAlmanacList().size() - 1).location;
            view.showBottomLoader();
        }

        ApiRequest.getPendingHoomeworks(view.getHomeScreen(), view.getHomeScreen().userInfo, date, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean isSuccess, Object data) {
                if (view == null) return;
                if (isSuccess) {
                    try {
                        JSONObject jObjectdata = new JSONObject((String) data);
                        if (jObjectdata.getBoolean("success")) {
                            JSONObject jobj = jObjectdata.getJSONObject("result");
                            view.setTotalPage(jobj.getInt("no_of_pages"));
                            JSONArray jsonArray = jobj.getJSONArray("activity_lists");
                            // The list is cleared only after a good response and only while the
                            // refresh spinner shows, so a failed refresh keeps the old rows.
                            if (view.getSwipeRefreshLayout().isRefreshing()) view.getAlmanacList().clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jObjectdata = jsonArray.getJSONObject(i);
                                Almanac almanac = ActivityParser.parseActivity(jObjectdata);
                                // Assigned after parsing, so this value replaces any status
                                // parseActivity set; it is 0 when the key is absent.
                                almanac.status = jObjectdata.optInt("status");
                                view.getAlmanacList().add(almanac);
                            }
                            view.notityChangedAdapter();
                        } else {
                            MessageUtils.showSnackbar(view.getRootView(), jObjectdata.getJSONObject("messages").getString("message"));
                        }
                    } catch (JSONException e) {
                        // Parse errors are logged, the adapter is refreshed and a snackbar is shown.
                        // The loading state below is still reset.
                        e.printStackTrace();
                        view.notityChangedAdapter();
                        MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                    }
                }
                // Runs for each response that arrives while attached, including failures: it
                // clears the loading flag, updates the empty view and hides whichever spinner this
                // load started.
                view.setLoading(false);
                view.setNoRecordVisibility(view.getAlmanacList().size() < 1 ? View.VISIBLE : View.GONE);
                if (loadMore) view.hideBottomLoader();
                else view.getSwipeRefreshLayout().setRefreshing(false);

            }
        });
    }
}
