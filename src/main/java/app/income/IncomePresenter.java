/*
 * Fetches school income for one filter and feeds it into an IncomeView. loadIncome marks the view
 * as loading and shows the spinner. The ApiRequest callback then parses the JSON, replaces the
 * view's rows in place and asks the view to redraw. Whatever the outcome, it ends by stopping the
 * spinner, clearing the loading flag and toggling the empty view.
 */
package app.income;

import app.util.MessageUtils;

import android.graphics.Color;
import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.ApiRequest;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomePresenter {
    private IncomeView view;

    protected IncomePresenter(IncomeView view) {
        this.view = view;
    }

    protected void loadIncome(int type, String value) {
        if (view == null) return;
        view.setLoading(true);
        view.getSwipeRefreshLayout().setRefreshing(true);
        // value is a month index string for type 1 or a yyyy-MM-dd date otherwise, as chosen by
        // the fragment.
        ApiRequest.getSchoolIncome(view.getHomeScreen(), view.getHomeScreen().userInfo, type, value, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object object) {
                if (view == null) return;
                if (success) {
                    try {
                        JSONObject mJsonObject = new JSONObject((String) object);
                        // Rows are replaced only when the server flag is true; otherwise the
                        // server's message is shown and the old rows remain.
                        if (mJsonObject.getBoolean("success")) {
                            mJsonObject = mJsonObject.getJSONObject("result");
                            view.setSession(mJsonObject.optString("session"));
                            view.clearData();
                            JSONArray mJsonArray = mJsonObject.getJSONArray("income_lists");
                            JSONObject internalObj;
                            HashMap<String, String> map;
                            for (int i = 0; i < mJsonArray.length(); i++) {
                                internalObj = mJsonArray.getJSONObject(i);
                                map = new HashMap<>();
                                map.put("month", internalObj.getString("month"));
                                map.put("amount", internalObj.getString("amount"));
                                map.put("income_head", internalObj.getString("income_head"));
                                // Each row gets a random opaque colour, stored as the decimal
                                // string of the ARGB int, so colours change on every load.
                                Random rand = new Random();
                                map.put("color",String.valueOf(Color.argb(255, rand.nextInt(256),
                                        rand.nextInt(256), rand.nextInt(256))));
                                view.getIncomeList().add(map);
                            }
                            view.notityChangedAdapter();
                            view.updateChart();
                            view.onDataLoaded();
                        } else
                            MessageUtils.showSnackbar(view.getRootView(), mJsonObject.getString("message"));
                    } catch (JSONException e) {
                        // A missing key or a non-JSON body ends up here; rows added before the
                        // failure stay in the list.
                        e.printStackTrace();
                        view.notityChangedAdapter();
                        MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                    }
                }
                view.getSwipeRefreshLayout().setRefreshing(false);
                // setLoading(false) may start a deferred reload, so the empty-view check below
                // reflects the rows held at that moment.
                view.setLoading(false);
                if (view.getIncomeList().size() < 1)
                    view.setNoRecordVisibility(View.VISIBLE);
                else view.setNoRecordVisibility(View.GONE);
            }
        });
    }
}
