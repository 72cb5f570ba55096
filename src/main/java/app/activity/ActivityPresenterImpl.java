/*
 * Fetches activity lists from the server and writes them into the list owned by an ActivityView,
 * driving its swipe spinner, bottom loader and empty-state view. The constructor builds the view's
 * UI and adapter. It starts the first load only when the list is empty and a network is available.
 * Both load methods handle the response the same way: parse it, replace or append items, then
 * reset the loading indicators. After onDestroy nulls the view, a response that arrives later is
 * ignored.
 */
package app.activity;

import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ActivityParser;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPresenterImpl implements ActivityPresenter {
    /**
     * Type id sent with each loadActivities request; the constructor picks the special flow at
     * start-up when it is 6.
     */
    private int activityType = 0;
    private ActivityView view;
    /**
     * Handle of the latest regular-activity request, kept so the next loadActivities call can
     * cancel it before issuing its own.
     */
    private ApiClient apiRequest;

    public ActivityPresenterImpl(ActivityView view,int activityType){
        this.view=view;
        this.activityType=activityType;
        // The view must be built and its adapter attached before any load, because responses write
        // into getAlmanacList() and notify the adapter.
        view.setGUI(view.getRootView());
        view.setAdapter();
        // A list that already holds items skips the initial fetch entirely.
        if (view.getAlmanacList().size() < 1) {
            if (NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
                // Turning the spinner on first matters: the response handler clears the list only
                // while the layout reports refreshing, so this first load replaces the list rather
                // than appending to it.
                view.getSwipeRefreshLayout().setRefreshing(true);
                // type 6 is loaded through its own request
                if (activityType==6){
                    loadSpecialActivities(false,"");
                }else
                    loadActivities(false,"");
            } else {
                // Offline with an empty list: show the no-record view and a connectivity message;
                // nothing is retried here.
                view.setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showMessage(view.getRootView(),R.string.internet);
            }
        }
    }
    @Override
    public void setActivityType(int activityType) {
        this.activityType=activityType;
    }

    @Override
    public void loadActivities(boolean isPagination, String dateRange) {
        if (view==null){
            return;
        }
        // Cancels any earlier regular request before the new one is issued.
        if (apiRequest!=null){
            apiRequest.cancelRequest();
        }
        view.setLoading(true);
        // An empty params value requests the first page. For pagination, the last list item's
        // getLocation() value is sent instead, so the list must hold at least one item or get(size
        // - 1) throws.
        String params = "";
        if (isPagination) {
            params = view.getAlmanacList().get(view.getAlmanacList().size() - 1).getLocation();
            view.showBottomLoader();
        }
        apiRequest = ApiRequest.getActivity(view.getHomeScreen(), view.getHomeScreen().userInfo, activityType, params, dateRange, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean b, Object r) {
                // onDestroy may have detached the view while the request was running.
                if (view==null){
                    return;
                }
                // When b is false the request failed: the list is left unchanged, but the loaders
                // below are still reset.
                if (b) {
                    try {
                        JSONObject jobj = new JSONObject((String) r);
                        if (jobj.getBoolean("success")) {
                            JSONObject jsonObject = jobj.getJSONObject("result");

                            // A missing key throws JSONException, which is logged and then falls
                            // through to the loader reset below.
                            view.setTotalPage(jsonObject.getInt("no_of_pages"));
                            JSONArray jsonArray = jsonObject.getJSONArray("activity_lists");

                            // The list is replaced only while the swipe layout is refreshing;
                            // otherwise, as during pagination, parsed items are appended.
                            if (view.getSwipeRefreshLayout().isRefreshing()) {
                                view.getAlmanacList().clear();
                            }
                            ActivityParser.addActivities(view.getAlmanacList(), jsonArray, false);
                            view.notityChangedAdapter();

                        } else {
                            JSONObject object = jobj.getJSONObject("messages");
                            MessageUtils.showMessage(view.getRootView(), object.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after success, server error, failed request and bad JSON alike, so each of
                // these ends the loading state.
                view.setLoading(false);
                // Empty state follows the list size after this response; for example, a failed
                // first load leaves 0 items and shows the no-record view.
                if (view.getAlmanacList().size() < 1) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }
                // Stops only the indicator this call started: the bottom loader for pagination,
                // the swipe spinner otherwise.
                if (isPagination) {
                    view.hideBottomLoader();
                } else {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                }
            }
        });
    }

    /**
     * Same flow as loadActivities, but it always requests type 6 with an empty date range. On the
     * first page the given date is sent as the parameter; with pagination, the last item's
     * getLocation() value replaces it.
     */
    @Override
    public void loadSpecialActivities(boolean isPagination, String lastSpecialActivityDate) {
        if (view==null){
            return;
        }
        view.setLoading(true);
        String params = lastSpecialActivityDate;
        if (isPagination) {
            params = view.getAlmanacList().get(view.getAlmanacList().size() - 1).getLocation();
            view.showBottomLoader();
        }
        ApiRequest.getActivity(view.getHomeScreen(), view.getHomeScreen().userInfo, 6, params, "", new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean b, Object r) {
                if (view==null){
                    return;
                }
                if (b) {
                    try {
                        JSONObject jobj = new JSONObject((String) r);
                        if (jobj.getBoolean("success")) {
                            JSONObject jsonObject = jobj.getJSONObject("result");

                            view.setTotalPage(jsonObject.getInt("no_of_pages"));
                            JSONArray jsonArray = jsonObject.getJSONArray("activity_lists");

                            if (view.getSwipeRefreshLayout().isRefreshing()) {
                                view.getAlmanacList().clear();
                            }
                            // Parsed with the two-argument addActivities, unlike the regular flow,
                            // which passes false.
                            ActivityParser.addActivities(view.getAlmanacList(), jsonArray);
                            view.notityChangedAdapter();
                        } else {
                            JSONObject object = jobj.getJSONObject("messages");
                            MessageUtils.showMessage(view.getRootView(), object.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                view.setLoading(false);
                if (view.getAlmanacList().size() < 1) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }
                if (isPagination) {
                    view.hideBottomLoader();
                } else {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                }
            }
        });
    }

    /**
     * Drops the view reference; pending callbacks check for it and return without touching the UI.
     */
    @Override
    public void onDestroy() {
        view=null;
    }

    @Override
    public int getActivityType() {
        return activityType;
    }
}
