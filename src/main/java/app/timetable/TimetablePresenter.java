/*
 * Requests the timetable for the attached TimetableView and turns the JSON response into per-day
 * lists in the view's timetableMap. loadTimetable builds the query extension from the user's role
 * and marks the view as loading. It shows either the swipe spinner or the progress bar, and the
 * callback clears whichever one was used. After parsing, the callback calls updatePages and then
 * sets the empty-view visibility. detachView nulls the view so a response that arrives after the
 * fragment is destroyed is dropped.
 */
package app.timetable;

import app.util.Logger;
import app.util.MessageUtils;
import app.prefs.UserPreferences;

import android.view.View;

import com.zennolix.models.PersonName;
import com.zennolix.networkOperations.ApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimetablePresenter {
    TimetableView view;

    TimetablePresenter(TimetableView view) {
        this.view = view;
    }

    void loadTimetable() {
        if (view == null) {
            return;
        }
        final UserPreferences userPrefs = view.getHomeActivity().userInfo;
        String requestExtension;

        // Role 4 is identified by user id and session id. Every other role sends the class section
        // id and session id supplied by the view.
        if (userPrefs.getRoleId() == 4) {
            Logger.logSpecification(userPrefs.getSpecification());
            requestExtension =
                    "&user_id=" + userPrefs.getUserId() +
                            "&session_id=" + userPrefs.getSessionId();
        } else {
            requestExtension = "&class_section_id=" + view.getClassSectionId() +
                    "&session_id=" + view.getSessionId();
        }

        view.setLoading(true);
        // If a pull-to-refresh already shows the swipe spinner, the progress bar stays hidden; the
        // callback mirrors this choice.
        if (!view.getSwipeRefreshLayout().isRefreshing()) {
            view.showProgress();
        }
        ApiRequest.getTimeTableList(view.getHomeActivity(), userPrefs, requestExtension, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object responseBody) {
                // The response can arrive after detachView, so the null check stops work on a
                // destroyed fragment.
                if (view == null) {
                    return;
                }

                view.setLoading(false);

                if (view.getSwipeRefreshLayout().isRefreshing()) {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                } else {
                    view.hideProgress();
                }
                if (success) {
                    try {
                        JSONObject json = new JSONObject((String) responseBody);
                        if (json.getBoolean("success")) {

                            JSONObject timeTableList = json.getJSONObject("result").getJSONObject("time_table");

                            // The map is cleared only when the response reports success. On a
                            // failed request or a false success flag, the previous timetable stays
                            // in place.
                            view.getTimetableMap().clear();

                            for (int i = 0; i < TimetableFragment.DAYS.length; i++) {
                                ArrayList<PersonName> data = new ArrayList<>();

                                // A day missing from the response still gets an empty list, so all
                                // seven keys exist, which the pager's getCount requires.
                                if (!timeTableList.has(TimetableFragment.DAYS[i])) {
                                    view.getTimetableMap().put(TimetableFragment.DAYS[i], data);
                                    continue; //go to next iteration
                                }

                                JSONArray dayArray = timeTableList.getJSONArray(TimetableFragment.DAYS[i]);

                                for (int m = 0; m < dayArray.length(); m++) {
                                    JSONObject task = dayArray.getJSONObject(m);
                                    // PersonName fields carry the entry: lastName is teacher_name,
                                    // firstName is subject_name, email is Class_name and address
                                    // is time_slot.
                                    PersonName nameData = new PersonName();
                                    nameData.setLastName(task.getString("teacher_name"));
                                    nameData.setFirstName(task.getString("subject_name"));
                                    nameData.setEmail(task.getString("Class_name"));
                                    nameData.setAddress(task.getString("time_slot"));
                                    nameData.ignoreMiddleName(task.getString("day"));
                                    nameData.ignoreNickname(task.getString("id"));
                                    nameData.ignoreSuffix(task.getString("subject_id"));
                                    data.add(nameData);
                                }
                                view.getTimetableMap().put(TimetableFragment.DAYS[i], data);
                            }
                            view.updatePages();
                        } else {
                            MessageUtils.showSnackbar(view.getRootView(), json.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Example: if the first load fails, the map is still empty, so the empty view is
                // shown. Any filled map hides it.
                if (view.getTimetableMap().isEmpty()) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }
            }
        });
    }

    void detachView() {
        this.view = null;
    }
}
