/*
 * Loads one day's staff attendance summary into an AttendanceListView and tells the view when to
 * redraw. loadAttendanceCount shows the loading state and asks ApiRequest for the counts for the
 * view's date. In the callback it fills the view's own list and totals map, then notifies the
 * view. detachView clears the view reference, and the callback checks that reference first, so a
 * reply arriving after detach is dropped.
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

public class AttendanceCountPresenter {
	private AttendanceListView view;
	public AttendanceCountPresenter(AttendanceListView view){
		this.view=view;
	}
	public void loadAttendanceCount(){
		if(null == view)return;
		view.setLoading(true);
		view.getSwipeRefreshLayout().setRefreshing(true);
		ApiRequest.getAttendanceCount(view.getHomeScreen(),
				view.getHomeScreen().userInfo, 2,
				view.getAttendanceDate(), new ApiRequest.ApiRequestListener() {
					@Override
					public void result(boolean isSuccess, Object data) {
						if(null == view)return;
						if (isSuccess) {
							try {
								JSONObject resultObject = new JSONObject((String) data);
								if(resultObject.getBoolean("success")){
									JSONObject result = resultObject.getJSONObject("result");
									// Old rows are cleared only after a successful reply has been
									// parsed this far, so a failed request leaves the previous
									// rows in place.
									view.clearData();
									JSONArray staffArray = result.getJSONArray("staff_info");
									for(int i=0;i<staffArray.length();i++) {
										// first_name, last_name, mobile_no, image_url and
										// attendance_status are required, and a missing one throws
										// JSONException, which is caught below. time and
										// attendance_time fall back to an empty string. image_url
										// is stored under the key avatar.
										JSONObject object=staffArray.getJSONObject(i);
										HashMap<String,String>user=new HashMap<>();
										user.put("first_name", object.getString("first_name"));
										user.put("last_name", object.getString("last_name"));
										user.put("mobile_no", object.getString("mobile_no"));
										user.put("avatar", object.getString("image_url"));
										user.put("time", object.optString("time"));
										user.put("attendance_status", object.getString("attendance_status"));
										user.put("attendance_time", object.optString("attendance_time"));
										view.getAttendanceList().add(user);
									}
									JSONObject jsonTotal = result.getJSONObject("total");
									HashMap<String,String> total = view.getTotalCounts();
									// Counts are written as strings into the map the view owns, so
									// a count of 12 is stored as "12".
									total.put("total_p_count",""+jsonTotal.getInt("total_p_count"));
									total.put("total_a_count",""+jsonTotal.getInt("total_a_count"));
									total.put("total_l_count", "" + jsonTotal.getInt("total_l_count"));
									total.put("total_hl_count", "" + jsonTotal.getInt("total_hl_count"));
									String dateString = "";
									try {
										// current_date in yyyy-MM-dd form becomes the English
										// month abbreviation and the four-digit year on two lines;
										// if parsing fails, the label stays empty.
										Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(result.getString("current_date"));
										String mon=new SimpleDateFormat("MMM", Locale.ENGLISH).format(date);
										String year=new SimpleDateFormat("yyyy", Locale.ENGLISH).format(date);
										dateString=mon+"\n"+""+year;
									}
									catch (ParseException ex) {
										ex.printStackTrace();
									}
									view.notityChangedAdapter();
									view.onDataLoaded();
									view.setDateLabel(dateString);
								}else {
									// On an unsuccessful reply the server's messages.message text
									// is shown and the existing rows are kept.
									JSONObject error=resultObject.getJSONObject("messages");
									MessageUtils.showSnackbar(view.getRootView(),error.getString("message"));
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
								MessageUtils.showSnackbar(
										view.getRootView(),
										R.string.internet_error);
							}
						}
						// Runs for every reply, including a failed request: loading ends, and the
						// empty-state box shows only when the list has no rows.
						view.getSwipeRefreshLayout().setRefreshing(false);
						view.setLoading(false);
						view.setNoRecordVisibility(view.getAttendanceList().size() < 1 ? View.VISIBLE
								: View.GONE);
					}
				});
	}
	public void detachView(){
		view=null;
	};
}
