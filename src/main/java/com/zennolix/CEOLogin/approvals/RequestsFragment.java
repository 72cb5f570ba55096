/*
 * Lists event requests awaiting approval in a pull-to-refresh list that loads more as it scrolls,
 * and passes approve or reject actions to an EventRequestPresenter. The fragment holds the list,
 * the page total and the loading flag. It exposes them through the ApprovalView methods so the
 * presenter can fill the list, set the flag, show or hide spinners and ask for adapter refreshes.
 * onViewCreated restores saved state, wires the views, then fetches only when the list is empty.
 * setGUI must run before setAdapter and the refresh listener, because both use the views it looks
 * up.
 */
package com.zennolix.CEOLogin.approvals;

import app.fragment.BaseFragment;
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

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ApprovalsAdapter;
import com.zennolix.CEOLogin.approvals.leaves.ApprovalView;
import com.zennolix.CEOLogin.approvals.leaves.EventRequestPresenter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Approval;
import com.zennolix.networkOperations.NetworkUtils;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;

import java.util.ArrayList;

public class RequestsFragment extends BaseFragment implements ApprovalView{

    private EventRequestPresenter presenter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    private ApprovalsAdapter adapter;
    private ProgressBar loader;
    private MyTextView noRecordText;
    private LinearLayout emptyView;
    /**
     * getApprovals hands out this same object, so edits through it land here; restoring saved
     * state replaces the reference with the restored list.
     */
    private ArrayList<Approval> approvals = new ArrayList<>();
    /**
     * Written only by setLoading; checked by pull refresh and scroll paging so one request cannot
     * start while another is running.
     */
    private boolean loading = false;
    /**
     * Holds 0 until setTotalPage runs or state is restored; scroll paging only starts once it
     * exceeds 1.
     */
    private int totalPage = 0;

    @Override
    public void approve(View view, int pos, String comments) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            // Approve sends status 1 and reject sends 2 to changeStatus for that position. Without
            // a connection, only the internet message appears.
            presenter.changeStatus(view, pos, 1, comments);
        } else {
            MessageUtils.showMessage(rootView, R.string.internet);
        }
    }

    @Override
    public void reject(View view, int pos, String comments) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.changeStatus(view, pos, 2, comments);
        } else {
            MessageUtils.showMessage(rootView, R.string.internet);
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
    public void refreshItem(int pos) {
        adapter.notifyItemChanged(pos);
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Throws ClassCastException if the host activity is not a HomeScreen.
        return (HomeScreen)getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }

    @Override
    public void hideBottomLoader() {
        loader.setVisibility(View.GONE);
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
        // onViewCreated reads these two keys back; the list must stay serializable to survive a
        // state save.
        outState.putSerializable("leave_list",approvals);
        outState.putInt("total_page",totalPage);
        super.onSaveInstanceState(outState);
    }

    public void onSwipeRefresh() {
        // A pull that arrives while a load is running is cancelled at once, clearing its spinner,
        // instead of starting another request.
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefresh.setRefreshing(true);
                // Passes false for a pull refresh; the scroll listener passes true.
                presenter.loadApprovals(false);
            } else {
                swipeRefresh.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state is applied first, so the emptiness check below can skip the fetch for a
        // restored list.
        if(savedInstanceState != null){
            approvals = (ArrayList<Approval>) savedInstanceState.getSerializable("leave_list");
            totalPage = savedInstanceState.getInt("total_page");
        }
        rootView = view;
        presenter = new EventRequestPresenter(this);
        setGUI(view);
        setAdapter();
        setPullToRefreshListener();

        // Example: 2 restored requests mean no fetch. An empty list is fetched, or the empty view
        // shows when offline.
        if(approvals.size() < 1) {
            if (NetworkUtils.isNetworkAvailable(getHomeScreen())) {
                swipeRefresh.setRefreshing(true);
                presenter.loadApprovals(false);
            } else {
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        }
    }

    public void setAdapter(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ApprovalsAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Example: totalPage 0 (no total set yet) or 1 never pages. With 2 or more, a
                // callback while no load is running requests the next batch.
                if (RequestsFragment.this.totalPage > 1 && !RequestsFragment.this.isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.loadApprovals(true);
                    } else {
                        MessageUtils.showMessage(rootView, R.string.internet);
                    }
                }
            }
        });
    }

    public void setGUI(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.updates);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        loader = (ProgressBar) view.findViewById(R.id.downLoader);
        noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        emptyView =(LinearLayout) view.findViewById(R.id.llEmptyView);
        // The layout is shared with the other approval lists, so the events-specific empty text is
        // set here.
        noRecordText.setText(R.string.no_events_available);
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        // Toggles the whole empty container, not just the message text.
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener(){
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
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
        loader.setVisibility(View.VISIBLE);
    }

}
