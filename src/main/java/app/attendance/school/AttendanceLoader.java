/*
 * Fetches school attendance for one type and pushes it into an AttendanceView. loadAttendance
 * marks the view as loading and shows the refresh spinner, then ApiRequest calls back with the raw
 * response string. A successful JSON reply replaces the view's record list with one string map per
 * month and refreshes the list, center text and chart, while an unsuccessful reply shows the
 * server's message. The callback then stops the spinner, clears the loading flag and shows or
 * hides the empty view from the record count.
 */
package app.attendance.school;

import android.view.View;

import app.util.MessageUtils;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.ApiRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceLoader {

    private AttendanceView view;

    protected AttendanceLoader(AttendanceView view){
        this.view = view;
    }

    protected void loadAttendance(int type){
        if (this.view==null) return;
        view.setLoading(true);
        view.getSwipeRefreshLayout().setRefreshing(true);
        ApiRequest.getSchoolAttendance(view.getHomeScreen(), view.getHomeScreen().userInfo, type, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                if (view==null) return;
                if (success){
                    try {
                        JSONObject response = new JSONObject((String) result);
                        boolean responseStatus = response.getBoolean("success");
                        if (responseStatus){
                            JSONObject resultObj = response.getJSONObject("result");
                            view.setCenterText(resultObj.getString("session"));
                            // Clearing just before the loop makes a refresh replace the records
                            // instead of appending; the session text stored above is only drawn by
                            // updateCenterText below.
                            view.clearData();
                            JSONArray lists = resultObj.getJSONArray("lists");
                            for (int i = 0; i< lists.length(); i++){
                                JSONObject monthAttendance = lists.getJSONObject(i);
                                HashMap<String,String> map = new HashMap<String,String>();
                                map.put("month",monthAttendance.getString("month"));
                                map.put("present",monthAttendance.getString("p_per"));
                                map.put("absent",monthAttendance.getString("a_per"));
                                map.put("leave",monthAttendance.getString("l_per"));
                                // optString turns a missing lh_per into an empty string, which
                                // averageHalfLeave counts as zero; the other three keys must be
                                // present or parsing jumps to the catch.
                                map.put("half_leave",monthAttendance.optString("lh_per"));
                                view.getRecords().add(map);
                            }
                            view.notityChangedAdapter();
                            view.updateCenterText();
                            view.updateChart();
                        } else {
                            MessageUtils.showMessage(view.getRootView(),response.getJSONObject("messages").getString("message"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        view.notityChangedAdapter();
                        MessageUtils.showMessage(view.getRootView(),R.string.internet_error);
                    }
                }
                // Runs after success, server failure, parse error and network failure alike, so a
                // failed request does not leave the spinner or loading flag on.
                view.getSwipeRefreshLayout().setRefreshing(false);
                view.setLoading(false);
                if (view.getRecords().size()<1){
                    view.setNoRecordVisibility(View.VISIBLE);
                }else {
                    view.setNoRecordVisibility(View.GONE);
                }
            }
        });
    }
}
