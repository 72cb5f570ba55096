/*
 * Contract a screen implements so AttendanceCountPresenter can drive it. The screen exposes its
 * activity, refresh widget and date, and owns the attendance list and totals map that the
 * presenter fills in place.
 */
package com.zennolix.principal.impli;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;

public interface AttendanceListView {
	HomeScreen getHomeScreen();
	View getRootView();
	void clearData();
	void onDataLoaded();
	int getAttendanceType();
	void notityChangedAdapter();
	void setNoRecordVisibility(int boxVisibility);
	SwipeRefreshLayout getSwipeRefreshLayout();
	String getAttendanceDate();
	void setLoading(boolean isLoading);
	void setDateLabel(String label);
	HashMap<String,String> getTotalCounts();
	ArrayList<HashMap<String, String>> getAttendanceList();
}
