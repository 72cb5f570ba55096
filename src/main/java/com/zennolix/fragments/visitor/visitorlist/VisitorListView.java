/*
 * Callbacks a VisitorListPresenter drives: it reads the host screen, both visitor lists and the
 * refresh widget from here, and sets the footer and empty-state visibility through it.
 */
package com.zennolix.fragments.visitor.visitorlist;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.fragments.visitor.OtpVisitorAdapter;
import com.zennolix.models.Visitor;

import java.util.ArrayList;

public interface VisitorListView {
    ArrayList<Visitor> getOtpVisitors();

    void onVisitorAction(View view, Visitor visitor, OtpVisitorAdapter adapter);

    void setLoadMoreVisibility(int visibility);

    HomeScreen getHomeScreen();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    /**
     * The presenter clears and appends to this list in place, and loadVisitorPage reads its last
     * element as the paging cursor.
     */
    ArrayList<Visitor> getVisitors();

    void notityChangedAdapter();

    void setNoRecordVisibility(int visibility);
}
