/*
 * Contract between a list screen and its presenters: access to the shared approvals list, redraw
 * hooks, paging and loading state, spinner and empty-view toggles, and the host HomeScreen for
 * events and user info.
 */
package com.zennolix.CEOLogin.approvals.leaves;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Approval;

import java.util.ArrayList;

public interface ApprovalView {

    void approve(View itemView, int position, String remarks);

    void reject(View itemView, int position, String remarks);

    /**
     * Presenters add, remove and read rows through this live list, so it must be the same list the
     * adapter shows.
     */
    ArrayList<Approval> getApprovals();

    void clearData();

    void refreshItem(int position);

    HomeScreen getHomeScreen();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    void hideBottomLoader();

    void notityChangedAdapter();

    void setLoading(boolean value);

    void setNoRecordVisibility(int visibility);

    void setTotalPage(int totalPage);

    void showBottomLoader();
}
