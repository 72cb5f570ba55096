/*
 * Fetches per-class attendance counts for the view's date and copies the JSON reply into the
 * view's row list and totals map. fetchAttendanceCount turns on the loading and refresh indicators
 * and calls ApiRequest.getAttendanceCount. Its callback builds one string map per class row, fills
 * the four totals, and formats the reply's current_date as a month-and-year label. The view
 * reference is shared between the callback and detach(), so a reply that arrives after detach
 * returns without touching the UI.
 */
package com.zennolix.principal.impli;

import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.ApiRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceCountPresenter2 {
    /**
     * Becomes null after detach(), so every use is guarded by a null check first.
     */
    private AttendanceListView view;

    public AttendanceCountPresenter2(AttendanceListView view) {
        this.view = view;
    }

    /**
     * Call this when the screen goes away, so that a request still in flight skips its UI updates.
     */
    public void detach() {
        view = null;
    }

    public void fetchAttendanceCount() {
        if (view == null) return;
        view.setLoading(true);
        view.getSwipeRefreshLayout().setRefreshing(true);
        ApiRequest.getAttendanceCount(view.getHomeScreen(), view.getHomeScreen().userInfo, 0, view.getAttendanceDate(), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean isSuccess, Object response) {
                // The reply arrives asynchronously, so the view may have been detached since the
                // request was sent.
                if (view == null) return;
                if (isSuccess) {
                    try {
                        JSONObject json = new JSONObject((String) response);
                        if (json.getBoolean("success")) {
                            JSONObject object = json.getJSONObject("result");
                            // Existing data is cleared only after a reply with success true, so a
                            // failed or rejected reply leaves what the view already holds.
                            view.clearData();
                            JSONArray array = object.getJSONArray("student_info");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                String className = jsonObject.getString("class_name");
                                // The check is case-sensitive: "5" becomes "Class 5", "Class 5" is
                                // kept, and "class 5" becomes "Class class 5".
                                if (!className.contains("Class")) {
                                    className = "Class " + className;
                                }
                                map.put("class_name", className);
                                map.put("section_name", jsonObject.getString("section_name"));
                                // getString throws if a key is missing and aborts the whole parse,
                                // while the optString calls below store "" when the leave counts
                                // are absent.
                                map.put("p_count", jsonObject.getString("p_count"));
                                map.put("a_count", jsonObject.getString("a_count"));
                                map.put("l_count", jsonObject.optString("l_count"));
                                map.put("hl_count", jsonObject.optString("hl_count"));
                                view.getAttendanceList().add(map);
                            }
                            // getInt throws on a missing or non-numeric total, which jumps to the
                            // catch after the rows have already been added to the list.
                            JSONObject total = object.getJSONObject("total");
                            HashMap<String, String> stringHashMap = view.getTotalCounts();
                            stringHashMap.put("total_p_count", total.getInt("total_p_count") + "");
                            stringHashMap.put("total_a_count", total.getInt("total_a_count") + "");
                            stringHashMap.put("total_l_count", total.getInt("total_l_count") + "");
                            stringHashMap.put("total_hl_count", total.getInt("total_hl_count") + "");
                            // Stays empty, and the label shows nothing, if current_date does not
                            // parse as yyyy-MM-dd.
                            String formattedDate = "";
                            try {
                                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(object.getString("current_date"));
                                // Produces the English three-letter month, a newline, then the
                                // four-digit year, so the label spans two lines.
                                formattedDate = (new SimpleDateFormat("MMM", Locale.ENGLISH).format(date)) + "\n" + (new SimpleDateFormat("yyyy", Locale.ENGLISH).format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            view.notityChangedAdapter();
                            view.onDataLoaded();
                            view.setDateLabel(formattedDate);
                        } else {
                            // When success is false, the server's own message text is shown
                            // instead.
                            MessageUtils.showMessage(view.getRootView(), json.getJSONObject("messages").getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                    }
                }
                // Runs after success, a false success flag, or a failed request alike, so the
                // indicators are cleared in all of those cases.
                view.getSwipeRefreshLayout().setRefreshing(false);
                view.setLoading(false);
                // The no-record view is shown whenever the list ends up empty, including after a
                // failure with no earlier rows.
                view.setNoRecordVisibility(view.getAttendanceList().size() < 1 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
