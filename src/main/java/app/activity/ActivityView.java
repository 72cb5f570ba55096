/*
 * Screen contract that ActivityPresenterImpl drives. It owns the Almanac list that responses fill,
 * and exposes the swipe layout whose refresh state decides whether a load replaces or appends. It
 * also toggles the loaders, the total page count and the empty-state view.
 */
package app.activity;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Almanac;

import java.util.ArrayList;

public interface ActivityView {
    void callActivityDetail(Almanac almaniac);
    ArrayList<Almanac> getAlmanacList();

    HomeScreen getHomeScreen();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();
    void setGUI(View root);

    void setAdapter();
    void notityChangedAdapter();
    void setNoRecordVisibility(int view);
    void setLoading(boolean isLoading);
    void setTotalPage(int no_of_page);
    void showBottomLoader();
    void hideBottomLoader();
}
