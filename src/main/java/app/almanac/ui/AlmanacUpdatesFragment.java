/*
 * Shows a list of Almanac entries that can be pulled to refresh and loads more as it is scrolled,
 * acting as the ActivityView for an ActivityPresenterImpl that is created in onViewCreated. The
 * overridden methods let the presenter bind views, build the adapter, set the loading flag and
 * page count, and toggle the bottom loader and empty view, while almanacList holds the rows. The
 * fragment itself starts loads in only two places: a swipe starts a fresh load and the scroll
 * listener asks for more. The shared loading flag keeps the two from overlapping.
 */
package app.almanac.ui;

import app.activity.ActivityPresenter;
import app.activity.ActivityPresenterImpl;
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

import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

public class AlmanacUpdatesFragment extends BaseFragment implements ActivityView {

    private RecyclerView recyclerView;
    private View rootView;
    private ActivityPresenter presenter;
    private AlmanacAdapter adapter;
    private ArrayList<Almanac> almanacList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set through setLoading; while true, both onSwipeRefresh and onLoadMore decline to start
     * another request.
     */
    private boolean loading = false;
    private ProgressBar bottomLoader;
    /**
     * Stays 0 until setTotalPage is called, so the scroll listener requests no further pages
     * before then.
     */
    private int totalPages = 0;
    private MyTextView noRecordText;
    private LinearLayout emptyView;

    public AlmanacUpdatesFragment() {

    }

    @Override
    public void callActivityDetail(final Almanac almanac) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        startActivity(new Intent(mContext, DetailsScreen.class).putExtras(bundle));

        if (almanac.getOrder() == 0) {

            // The change to order 1 and the adapter refresh wait 200 ms and run through the swipe
            // layout's message queue, after the detail activity has been started.
            swipeRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    almanac.setOrder(1);
                    notityChangedAdapter();
                }
            }, 200);

            ApiRequest.updateReadStatus(mContext, getHomeScreen().userInfo, almanac.getLogId());
        }
    }

    public void clearData() {
        almanacList.clear();
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return almanacList;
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
        return swipeRefresh;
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
    public void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        presenter.onDestroy();
        super.onDestroyView();
    }

    /**
     * A refresh is refused while a load is running. In that case, or when there is no network, the
     * spinner is turned off at once, because the swipe gesture has already shown it.
     */
    public void onSwipeRefresh() {
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefresh.setRefreshing(true);
                // Passes false here and true from onLoadMore; the empty second argument is the
                // same on both paths.
                presenter.loadActivities(false, "");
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
        rootView = view;

        // The presenter gets this fragment as its view; swipeRefresh must already be bound by
        // setGUI, because setPullToRefreshListener uses it right away.
        presenter = new ActivityPresenterImpl(this, 4);
        setPullToRefreshListener();
    }

    @Override
    public void setAdapter() {

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        final AlmanacAdapter adapter = new AlmanacAdapter(this);
        this.adapter = adapter;
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // More pages are requested only when the total reported is above 1 and no load is
                // running. For example, with totalPages 3 and loading false, reaching the end
                // starts loadActivities(true, ""), and a scroll while that request runs is
                // ignored.
                if (totalPages > 1 && !isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.loadActivities(true, "");
                    } else {
                        MessageUtils.showMessage(rootView, R.string.internet);
                    }
                }
            }
        });
    }

    @Override
    public void setGUI(View rootView) {
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.updates);
        this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefersh);
        this.bottomLoader = (ProgressBar) rootView.findViewById(R.id.downLoader);
        this.noRecordText = (MyTextView) rootView.findViewById(R.id.tvNoRecord);
        // The empty-state label is set once, when the views are bound.
        this.noRecordText.setText(R.string.no_message_posted_today);
        this.emptyView = (LinearLayout) rootView.findViewById(R.id.llEmptyView);
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setTotalPage(int totalPages) {
        this.totalPages = totalPages;
    }

    @Override
    public void showBottomLoader() {
        bottomLoader.setVisibility(View.VISIBLE);
    }
}
