/*
 * Contract the presenter uses to drive the timetable screen: progress indicators, the loading
 * flag, the ids for the request, the shared per-day map and refreshing the pages and the empty
 * view.
 */
package app.timetable;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.PersonName;

import java.util.ArrayList;
import java.util.HashMap;

public interface TimetableView {

    void showProgress();

    void hideProgress();

    HomeScreen getHomeActivity();

    View getRootView();

    HashMap<String, ArrayList<PersonName>> getTimetableMap();

    void setLoading(boolean loading);

    SwipeRefreshLayout getSwipeRefreshLayout();

    String getClassSectionId();

    String getSessionId();

    void updatePages();

    void setNoRecordVisibility(int noRecordVisibility);
}
