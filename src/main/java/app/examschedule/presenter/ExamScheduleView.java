/*
 * Callbacks the exam schedule presenter uses on its screen: the request parameters (academic year
 * and standard), the host activity, the refresh and progress indicators, and the mutable category
 * list that the presenter fills before it calls showSchedule.
 */
package app.examschedule.presenter;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.NamedRecords;

import java.util.ArrayList;

public interface ExamScheduleView {
    public void showSchedule();

    public String getAcademicYear();

    public String getStandard();

    public HomeScreen getHomeScreen();

    public View getRootView();

    public SwipeRefreshLayout getSwipeRefreshLayout();

    public void setProgressVisibility(int visibility);

    public ArrayList<NamedRecords> getCategories();

    public  void setLoading(boolean isLoading);

    void setNoRecordVisibility(int visibility);
}
