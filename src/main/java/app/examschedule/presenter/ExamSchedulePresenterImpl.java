/*
 * Fetches the exam schedule for the view's academic year and standard, parses the JSON reply into
 * category records held in the view's list, and asks the view to show them. loadExamSchedule
 * switches on the loading and progress indicators before the asynchronous request, and the
 * listener switches them off again before it parses the reply. onDestroy nulls the view, and both
 * the call and the callback return early on a null view, so a reply that arrives after destruction
 * is dropped.
 */
package app.examschedule.presenter;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.NamedRecords;
import com.zennolix.networkOperations.ApiRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamSchedulePresenterImpl implements ExamSchedulePresenter {
    ExamScheduleView view;

    public ExamSchedulePresenterImpl(ExamScheduleView view) {
        this.view = view;
    }

    @Override
    public void loadExamSchedule() {
        if (view == null)
            return;
        view.setLoading(true);
        // The separate progress indicator is shown only when the pull-to-refresh spinner isn't
        // already running, so both never appear together; the callback hides whichever one was
        // used.
        if (!view.getSwipeRefreshLayout().isRefreshing())
            view.setProgressVisibility(View.VISIBLE);
        //get the logged in user info
        UserPreferences userPrefs = view.getHomeScreen().userInfo;

        ApiRequest.getExaminatinSchedule(view.getHomeScreen(), userPrefs, view.getAcademicYear(), view.getStandard(), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                // The request can finish after onDestroy has cleared the view, so the reply is
                // ignored in that case.
                if (view == null)
                    return;
                view.setLoading(false);
                if (view.getSwipeRefreshLayout().isRefreshing())
                    view.getSwipeRefreshLayout().setRefreshing(false);
                else
                    view.setProgressVisibility(View.GONE);

                try {
                    // The result is cast to String. A failed request or a non-JSON body throws
                    // here and ends in the catch block, which shows the internet-error message.
                    JSONObject responseObj = new JSONObject((String) result);

                    if (responseObj.getBoolean("success")) {
                        JSONArray returnArr = responseObj.getJSONArray("result");
                        // The list is cleared only after the reply reports success, so an
                        // unsuccessful reply leaves the earlier categories in place.
                        view.getCategories().clear();
                        for (int i = 0; i < returnArr.length(); i++) {
                            JSONObject obj = returnArr.getJSONObject(i);
                            NamedRecords records = new NamedRecords();
                            records.setName(obj.getString("categoryName"));

                            JSONArray innerArr = obj.getJSONArray("ExamSchedule");
                            for (int j = 0; j < innerArr.length(); j++) {
                                JSONObject inneObj = innerArr.getJSONObject(j);
                                // Each schedule entry becomes a map with the keys time, date
                                // (taken from schedule_date) and subject.
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("time", inneObj.getString("time"));
                                hashMap.put("date", inneObj.getString("schedule_date"));
                                hashMap.put("subject", inneObj.getString("subject"));
                                records.getEntries().add(hashMap);
                            }
                            view.getCategories().add(records);
                        }
                        view.showSchedule();
                    } else {
                        MessageUtils.showMessage(view.getRootView(), responseObj.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                }

                // This runs after success, failure and parse errors alike, so the empty-state view
                // follows whatever list remains. For example, a first load that fails leaves the
                // list empty and shows the no-record view.
                if (view.getCategories().isEmpty())
                    view.setNoRecordVisibility(View.VISIBLE);
                else
                    view.setNoRecordVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onDestroy() {
        view = null;
    }
}
