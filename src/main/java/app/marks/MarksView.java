/*
 * Contract the marks screen fulfils for MarksPresenter: progress and swipe-refresh control, a root
 * view for messages, and the record list to fill.
 */
package app.marks;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.NamedRecords;

import java.util.ArrayList;

public interface MarksView {
    void showProgress();

    View getRootView();

    void setNoRecordVisibility(int visibility);

    SwipeRefreshLayout getSwipeRefreshLayout();

    HomeScreen getHomeActivity();

    void setLoading(boolean loading);

    void hideProgress();

    void setAdapter();

    /**
     * The presenter clears and refills the returned list in place and then calls setAdapter.
     */
    ArrayList<NamedRecords> getMarkRecords();
}
