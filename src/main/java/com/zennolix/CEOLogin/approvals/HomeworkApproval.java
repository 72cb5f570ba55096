/*
 * Shows pending homework posts so they can be approved or rejected. The fragment owns the views
 * and almanacList, while ActivityPresenter runs the requests and reports back through the
 * ActivityView methods: it sets the loading flag and page count, updates the list, notifies the
 * adapter and toggles the loaders and the empty view. In onViewCreated, the presenter is created
 * first, then the views are bound, then the adapter is wired to both the fragment and the
 * presenter, and only then does the first load start. Refresh loads the first page, and scrolling
 * near the end asks the presenter for the next one.
 */
package com.zennolix.CEOLogin.approvals;

import app.activity.ActivityView;
import app.fragment.BaseFragment;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;
import app.util.MessageUtils;

import android.content.Intent;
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

import com.zennolix.CEOLogin.approvals.leaves.ActivityPresenter;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

/**
 * The HOMEWORK approval tab: pending homework posts, each approved or rejected with a reason
 * through ActivityPresenter. As the ActivityView, it holds the list that the presenter changes.
 */
public class HomeworkApproval extends BaseFragment implements ActivityView {

    /**
     * Created before setAdapter runs, because the adapter and the presenter are given to each
     * other there.
     */
    private ActivityPresenter presenter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar bottomLoader;
    private LinearLayout emptyLayout;
    private View rootView;
    private AlmanacAdapter adapter;
    /**
     * The single list that the presenter and the adapter both work on; it is handed out through
     * getAlmanacList and never replaced.
     */
    private ArrayList<Almanac> almanacList = new ArrayList<>();
    /**
     * Changed only through setLoading, from the presenter; it gates both the refresh and the
     * load-more.
     */
    private boolean loading = false;
    /**
     * The page count the presenter passes to setTotalPage; load-more is tried only while it is
     * above 1.
     */
    private int totalPage = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Must come before setAdapter, which passes this presenter to the adapter.
        presenter = new ActivityPresenter(this);
        setGUI(view);
        setAdapter();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
        onSwipeRefresh();
    }

    @Override
    public void onDestroyView() {
        // The presenter is detached while the views still exist, before the fragment releases
        // them.
        presenter.detachView();
        super.onDestroyView();
    }

    /**
     * Reloads the first page unless a load is running; offline it shows the empty view when
     * nothing is listed.
     */
    public void onSwipeRefresh() {
        if (loading) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (NetworkUtils.isNetworkAvailable(mContext)) {
            // The presenter clears the list before adding only while refreshing is on.
            swipeRefreshLayout.setRefreshing(true);
            presenter.loadActivities(false);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            if (almanacList.size() < 1) setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showSnackbar(rootView, R.string.internet);
        }
    }

    @Override
    public void callActivityDetail(Almanac almanac) {
        Bundle bundle = new Bundle();
        // The tapped post is sent to DetailsScreen as a Serializable extra under the key
        // "almanac".
        bundle.putSerializable("almanac", almanac);
        startActivity(new Intent(mContext, DetailsScreen.class).putExtras(bundle));
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return almanacList;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // This cast throws ClassCastException if the fragment is hosted by any other activity.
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
    public void setGUI(View root) {
        recyclerView = root.findViewById(R.id.updates);
        swipeRefreshLayout = root.findViewById(R.id.swiperefersh);
        bottomLoader = root.findViewById(R.id.downLoader);
        emptyLayout = root.findViewById(R.id.llEmptyView);
        ((MyTextView) root.findViewById(R.id.tvNoRecord)).setText("No homework to approve");
    }

    @Override
    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the presenter for the approve and reject actions, and the presenter
        // gets the adapter so it can update it after requests.
        adapter = new AlmanacAdapter(this, presenter);
        presenter.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Asks for the next page only when more than one page exists, no load is running
                // and the device is online; true means the rows are appended.
                if (totalPage > 1 && !loading && NetworkUtils.isNetworkAvailable(mContext)) presenter.loadActivities(true);
            }
        });
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyLayout.setVisibility(visibility);
    }

    @Override
    public void setLoading(boolean isLoading) {
        loading = isLoading;
    }

    @Override
    public void setTotalPage(int no_of_page) {
        totalPage = no_of_page;
    }

    @Override
    public void showBottomLoader() {
        // Called by the presenter to show the loader at the bottom of the list; hideBottomLoader
        // hides it again.
        bottomLoader.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBottomLoader() {
        bottomLoader.setVisibility(View.GONE);
    }
}
