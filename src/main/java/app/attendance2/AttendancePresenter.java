/*
 * Loads attendance for the current user and fills the view's month list and yearly report from the
 * server reply. refresh picks a progress indicator from the swipe layout's state and sends the
 * request through ApiRequest.getAttendance. On reply it parses ATData into one Geolocation per
 * month, each holding a list of per-day maps, then overwrites the view's yearly Geolocation from
 * yearlyData. The view owns both containers; the presenter only clears and refills them, and
 * detach nulls the view so any reply arriving later is dropped.
 */
package app.attendance2;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.Geolocation;
import com.zennolix.networkOperations.ApiRequest;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendancePresenter
{
	/**
	 * Set by the constructor and cleared by detach; refresh and its reply callback both check it
	 * before touching the UI.
	 */
	private AttendanceView view;


	public AttendancePresenter(AttendanceView v)
	{
		view = v;
	}


	public synchronized void refresh()
	{
		if (view == null) return;

		// Captured once so the reply closes the same indicator that was opened: a swipe keeps the
		// swipe spinner, any other call shows the full-screen loader, and the matching completion
		// callback is chosen the same way.
		final boolean refreshing = view.getSwipeRefreshLayout().isRefreshing();
		if (!refreshing)
		{
			view.showLoader();
		}

		UserPreferences preferences = view.getHomeScreen().userInfo;

		// Session stays 0 unless attendance type is 2 and role is 5; only that case sends the
		// selected time slot.
		int session = 0;
		if (preferences.getAttendanceType() == 2)
		{
			if (preferences.getRoleId() == 5)
			{
				session = view.getSelectedYear();
			}
		}

		ApiRequest.getAttendance(view.getHomeScreen(), preferences, session, new ApiRequest.ApiRequestListener()
		{
			@Override
			public void result(boolean success, Object result)
			{
				if (view == null) return;
				if (refreshing)
				{
					view.getSwipeRefreshLayout().setRefreshing(false);
				}
				else
				{
					view.hideLoader();
				}
				if (success)
				{
					try
					{
						JSONObject jo = new JSONObject((String) result);
						if (jo.getBoolean("success"))
						{
							JSONObject jsonObject = jo.getJSONObject("result");

							// Cleared before parsing, so a JSONException partway through leaves
							// only the months read so far in the list.
							view.getMonthReports().clear();

							JSONArray data = jsonObject.getJSONArray("ATData");

							for (int i = 0; i < data.length(); i++)
							{
								JSONObject monthJson = data.getJSONObject(i);

								// Geolocation fields carry the month's data: address gets the
								// month, radius the year, photoPath the month and year joined by a
								// newline, and accuracy, latitude, longitude and altitude get the
								// p_per, a_per, l_per and hl_per values.
								Geolocation monthReport = new Geolocation();
								monthReport.setAddress(monthJson.getString("month"));
								monthReport.setRadius(monthJson.getInt("year"));
								monthReport.setPhotoPath(monthJson.getString("month") + "\n" + monthJson.getString("year"));
								// optDouble yields NaN for a missing key instead of throwing,
								// while getString, getInt and getJSONArray throw and send control
								// to the catch block.
								monthReport.setAccuracy(monthJson.optDouble("p_per"));
								monthReport.setLatitude(monthJson.optDouble("a_per"));
								monthReport.setLongitude(monthJson.optDouble("l_per"));
								monthReport.altitude = (monthJson.optDouble("hl_per"));
								monthReport.setEntries(new LinkedList<HashMap<String, String>>());

								JSONArray detailsJson = monthJson.getJSONArray("AT");
								for (int j = 0; j < detailsJson.length(); j++)
								{
									JSONObject detailJson = detailsJson.getJSONObject(j);
									HashMap<String, String> map = new HashMap<>();
									map.put("attendance_date", detailJson.getString("date"));
									map.put("reason", detailJson.getString("reason"));
									map.put("attendance_status", detailJson.getString("status"));
									monthReport.getEntries().add(map);
								}

								view.getMonthReports().add(monthReport);
							}

							// Without yearlyData the yearly report keeps whatever the previous
							// load left in it.
							JSONObject yearJson = jsonObject.optJSONObject("yearlyData");
							if (yearJson != null)
							{
								Geolocation yearReport = view.getYearlyReport();

								yearReport.setPhotoPath(yearJson.getString("session"));
								yearReport.setAccuracy(yearJson.optDouble("p_per"));
								yearReport.setLatitude(yearJson.optDouble("a_per"));
								yearReport.setLongitude(yearJson.optDouble("l_per"));
								yearReport.altitude = (yearJson.optDouble("hl_per"));

								JSONArray monthReportJson = yearJson.getJSONArray("monthReport");
								// Cleared only after getJSONArray has succeeded, so a missing
								// monthReport key keeps the old entries.
								yearReport.getEntries().clear();

								for (int j = 0; j < monthReportJson.length(); j++)
								{
									JSONObject monthJson = monthReportJson.getJSONObject(j);
									HashMap<String, String> map = new HashMap<>();
									map.put("month", monthJson.getString("month"));
									map.put("present", monthJson.getString("p_per"));
									map.put("absent", monthJson.getString("a_per"));
									map.put("leave", monthJson.getString("l_per"));
									map.put("half_leave", monthJson.getString("hl_per"));
									yearReport.getEntries().add(map);
								}
							}

							if (refreshing)
							{
								view.onRefreshComplete();
							}
							else
							{
								view.showMonthDetails();
							}
						}
						else
						{
							// The server refused the request: its message is shown and the month
							// list keeps its previous contents.
							MessageUtils.showSnackbar(view.getRootView(), jo.getString("message"));
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
						if (refreshing)
						{
							view.onRefreshComplete();
						}
						else
						{
							view.showMonthDetails();
						}
					}


					// Reached after both the parsed and the parse-error paths; the empty view
					// appears when either the month list or the yearly entries are empty. A reply
					// with success false from ApiRequest skips this and only closes the indicator.
					if (view.getMonthReports().isEmpty() || view.getYearlyReport().getEntries().isEmpty())
					{
						view.setNoRecordVisibility(View.VISIBLE);
					}
					else
					{
						view.setNoRecordVisibility(View.GONE);
					}
				}
			}
		});
	}


	public void detach()
    {
		view = null;
    }
}
