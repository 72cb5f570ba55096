/*
 * Contract the attendance presenter uses to reach its screen: the host activity and root view for
 * requests and snackbars, the two report containers it refills, and the loader, refresh-complete
 * and empty-state hooks it toggles.
 */
package app.attendance2;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Geolocation;

import java.util.ArrayList;

public interface AttendanceView
{
	public HomeScreen getHomeScreen();

	public View getRootView();

	public SwipeRefreshLayout getSwipeRefreshLayout();

	public Geolocation getYearlyReport();

	public ArrayList<Geolocation> getMonthReports();

	public void onRefreshComplete();

	/**
	 * The selected time slot's id, sent only for attendance type 2 with role 5.
	 */
	public int getSelectedYear();

	public void setNoRecordVisibility(int visibility);

	public void showLoader();

	public void hideLoader();

	public void showMonthDetails();
}
