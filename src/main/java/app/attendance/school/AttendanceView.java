/*
 * Callbacks AttendanceLoader uses to drive an attendance screen; SchoolAttendanceFragment
 * implements them.
 */
package app.attendance.school;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;

public interface AttendanceView {
    void setCenterText(String centerText);
    /**
     * Must return the live list, because the loader adds the parsed month maps to it directly.
     */
    ArrayList<HashMap<String, String>> getRecords();
    void clearData();
    HomeScreen getHomeScreen();
    View getRootView();
    SwipeRefreshLayout getSwipeRefreshLayout();
    void updateCenterText();
    void notityChangedAdapter();
    void setLoading(boolean loading);
    void setNoRecordVisibility(int visible);
    void updateChart();
}
