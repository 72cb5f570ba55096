/*
 * Contract IncomePresenter uses to drive the income screen: it fills the list from getIncomeList,
 * toggles loading and the refresh spinner, and asks the screen to redraw its adapter, chart and
 * empty view.
 */
package app.income;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;

public interface IncomeView {
    void setSession(String session);
    ArrayList<HashMap<String, String>> getIncomeList();
    void clearData();
    HomeScreen getHomeScreen();
    View getRootView();
    SwipeRefreshLayout getSwipeRefreshLayout();
    void updateChart();
    void notityChangedAdapter();
    void setLoading(boolean loading);
    void setNoRecordVisibility(int visibility);
    void onDataLoaded();
}
