/*
 * Shows a pull-to-refresh list of pending leave approvals that loads more as the user scrolls, and
 * lets the user approve or reject each row. The fragment owns the approvals list, the loading flag
 * and the page count, and hands itself to LeaveApprovalPresenter as an ApprovalView whose methods
 * expose that state together with the spinners and the empty view. Each network action first
 * checks connectivity and shows a snackbar instead of sending when offline. The list and page
 * count are kept across recreation through the saved-instance bundle.
 */
package com.zennolix.CEOLogin.approvals;

import app.fragment.BaseFragment;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;
import app.util.MessageUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.CEOLogin.approvals.leaves.ApprovalView;
import com.zennolix.CEOLogin.approvals.leaves.LeaveApprovalPresenter;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ApprovalsAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Approval;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

public class ApprovalsFragment2 extends BaseFragment implements ApprovalView {

    private LeaveApprovalPresenter presenter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar bottomLoader;
    private LinearLayout emptyLayout;
    private MyTextView noRecordText;
    private View rootView;
    private ApprovalsAdapter adapter;

    /**
     * Rows handed out by getApprovals; onViewCreated replaces this instance with the restored one
     * before the presenter and adapter are created.
     */
    private ArrayList<Approval> approvals = new ArrayList<>();
    /**
     * True while a load is running; changed only through setLoading, and read by swipe refresh and
     * the scroll listener so a second load is not started on top of the first.
     */
    private boolean loading = false;
    /**
     * Page count received through setTotalPage; 0 until the first response, and load-more runs
     * only when it exceeds 1.
     */
    private int totalPage = 0;

    @Override
    public void approve(View view, int position, String remarks) {
        // Approval sends status 1 and reject sends 2, both through the same presenter call.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.approve(view, position, 1, remarks);
        } else {
            MessageUtils.showSnackbar(rootView, R.string.internet);
        }
    }

    @Override
    public void reject(View view, int position, String remarks) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.approve(view, position, 2, remarks);
        } else {
            MessageUtils.showSnackbar(rootView, R.string.internet);
        }
    }

    @Override
    public ArrayList<Approval> getApprovals() {
        return approvals;
    }

    @Override
    public void clearData() {
        approvals.clear();
    }

    @Override
    public void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    @Override
    public void hideBottomLoader() {
        bottomLoader.setVisibility(View.GONE);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onViewCreated; putSerializable needs the
        // list and its elements to be serializable at save time.
        outState.putSerializable("leave_list", approvals);
        outState.putInt("total_page", totalPage);
        super.onSaveInstanceState(outState);
    }

    public void onSwipeRefresh() {
        // A swipe during a running load has its spinner cleared at once, so the first page is not
        // requested twice.
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                // The spinner is turned on before loading because EventRequestPresenter and
                // ExpensePresenter clear the list only while isRefreshing() is true.
                swipeRefreshLayout.setRefreshing(true);
                presenter.loadLeaves(false, 1);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showSnackbar(rootView, R.string.internet);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation the saved rows come back here, so the size check below skips the first
        // fetch when rows were saved.
        if (savedInstanceState != null) {
            approvals = (ArrayList<Approval>) savedInstanceState.getSerializable("leave_list");
            totalPage = savedInstanceState.getInt("total_page");
        }
        rootView = view;
        // Order matters: setAdapter uses the presenter in its scroll listener and the recycler
        // view found by setGUI, and setPullToRefreshListener needs the refresh layout from setGUI.
        presenter = new LeaveApprovalPresenter(this);
        setGUI(view);
        setAdapter();
        setPullToRefreshListener();
        // Only an empty list starts the first fetch; offline, the empty view and a snackbar appear
        // and nothing loads until the user swipes.
        if (approvals.size() < 1) {
            if (NetworkUtils.isNetworkAvailable(getHomeScreen())) {
                swipeRefreshLayout.setRefreshing(true);
                presenter.loadLeaves(false, 1);
            } else {
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showSnackbar(rootView, R.string.internet);
            }
        }
    }

    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ApprovalsAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);
        // The listener's page argument is not used: the presenter always gets loadMore true and 1,
        // and nothing is sent while a load is running or when the server reported one page or
        // none.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (totalPage > 1 && !ApprovalsFragment2.this.isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.loadLeaves(true, 1);
                    } else {
                        MessageUtils.showSnackbar(rootView, R.string.internet);
                    }
                }
            }
        });
    }

    /**
     * Looks up the inflated views and sets the empty-state text; each id must exist in
     * fragment_almanac_updates, or later calls on these fields throw.
     */
    public void setGUI(View rootView) {
        recyclerView = rootView.findViewById(R.id.updates);
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefersh);
        bottomLoader = rootView.findViewById(R.id.downLoader);
        emptyLayout = rootView.findViewById(R.id.llEmptyView);
        noRecordText = rootView.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.no_leaves);
    }

    @Override
    public void setLoading(boolean value) {
        loading = value;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyLayout.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    @Override
    public void showBottomLoader() {
        bottomLoader.setVisibility(View.VISIBLE);
    }
}
