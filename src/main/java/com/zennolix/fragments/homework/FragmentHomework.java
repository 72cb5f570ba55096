/*
 * Shows the homework screen in one of two modes, chosen once in onViewCreated by the signed-in
 * user's role. Role 4 gets a list of class specifications from ClassSectionCache, and
 * createHomework opens CreateHomework for a chosen one. Every other role gets a paged list of
 * activities driven by an ActivityPresenterImpl, with pull-to-refresh, load-more on scroll and,
 * for some roles, deletion with a slide-out animation. As ActivityView and HomeworkHost the
 * fragment exposes its views, the shared activity list and the isLoading and total_page flags,
 * which gate refresh and paging while a request runs.
 */
package com.zennolix.fragments.homework;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.fragment.BaseFragment;
import app.activity.ActivityPresenter;
import app.activity.ActivityPresenterImpl;
import app.activity.ActivityView;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;
import app.util.AnimatorEndListener;
import app.util.MessageUtils;
import app.prefs.UserPreferences;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.creation.CreateHomework;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ClassSpecificationAdapter;
import com.zennolix.adapters.AlmanacAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.homework.specs.HomeworkHost;
import com.zennolix.models.Almanac;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

@Keep
public class FragmentHomework extends BaseFragment implements ActivityView, HomeworkHost {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwiperefershView;
    private LinearLayout llEmptyView;
    private View mRootView;
    private ProgressBar mDownLoader;
    /**
     * Exposed through getAlmanacList; the delete flow removes entries from it in place.
     */
    private ArrayList<Almanac> mLatestAlmanacList = new ArrayList<Almanac>();
    /**
     * Created only for roles other than 4, so it stays null for role 4 and the destroy callbacks
     * test it.
     */
    private ActivityPresenter mAlmanacPresenter;
    private AlmanacAdapter mAlmanacAdapter;
    /**
     * Set through setLoading; while true, swipe refresh only stops the spinner and load-more does
     * nothing.
     */
    private boolean isLoading = false;
    /**
     * Set through setTotalPage; load-more requests run only while it exceeds 1.
     */
    private int total_page = 0;
    private MyTextView tvNoRecordFound;
    /**
     * Assigned only in the role 4 branch of onViewCreated; null for other roles.
     */
    private ArrayList<Specification> specificationList;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }

    @Override
    public void callActivityDetail(final Almanac almanac) {
        Bundle mbundle = new Bundle();
        mbundle.putSerializable("almanac", almanac);
        startActivity(new Intent(mContext, DetailsScreen.class).putExtras(mbundle));
        if(almanac.getOrder() == 0) {
            mSwiperefershView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    almanac.setOrder(1);
                    notityChangedAdapter();
                }
            }, 200);
            ApiRequest.updateReadStatus(mContext, getHomeScreen().userInfo, almanac.getLogId());
        }
    }

    /**
     * Empties the list without notifying the adapter, so the caller must refresh it.
     */
    public void clearData() {
        mLatestAlmanacList.clear();
    }

    @Override
    public void createHomework(Specification specification) {
        // Offline, the screen is not opened and a toast is shown instead.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            Bundle mbundle = new Bundle();
            mbundle.putParcelable("specification", specification);
            startActivity(new Intent(mContext, CreateHomework.class).putExtras(mbundle));
        } else {
            MessageUtils.showToast(mContext, R.string.internet);
        }
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return mLatestAlmanacList;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Returns null once the fragment is detached from its activity, which the delete callback
        // checks.
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return mRootView;
    }

    @Override
    public ArrayList<Specification> getSpecifications() {
        return specificationList;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwiperefershView;
    }

    @Override
    public void hideBottomLoader() {
        mDownLoader.setVisibility(View.GONE);
    }

    public boolean isLoading() {
        return isLoading;
    }

    @Override
    public void notityChangedAdapter() {
        // Rebinds every row; callActivityDetail uses it after changing an item's order.
        mAlmanacAdapter.notifyDataSetChanged();
    }

    /**
     * Both onDestroyView and onDestroy call the presenter's onDestroy, so it may run twice for one
     * fragment.
     */
    @Override
    public void onDestroy() {
        if (mAlmanacPresenter != null) {
            mAlmanacPresenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mAlmanacPresenter != null) {
            mAlmanacPresenter.onDestroy();
        }
        super.onDestroyView();
    }

    /**
     * While a load runs, a pull only stops the spinner. Otherwise it reloads with false, where
     * load-more passes true, or shows a snackbar when offline.
     */
    public void onSwipeRefresh() {
        if (!isLoading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                mSwiperefershView.setRefreshing(true);
                mAlmanacPresenter.loadActivities(false, "");
            } else {
                mSwiperefershView.setRefreshing(false);
                MessageUtils.showSnackbar(mRootView, R.string.internet);
            }
        } else {
            mSwiperefershView.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;
        // Role 4 picks a class first; other roles get the activity list directly
        if (getHomeScreen().userInfo.getRoleId() == 4) {
            // Specifications come from the cache keyed by the user's specification value.
            specificationList = ClassSectionCache.getInstance(getHomeScreen().userInfo.getSpecification()).getSpecifications();
            setGUI(view);
            setClassSpecificationAdapter();
        } else {
            mAlmanacPresenter = new ActivityPresenterImpl(this, 3);
            // mSwiperefershView must already be bound here; this branch does not call setGUI
            // itself.
            setPullToRefreshListener();

        }
    }

    /**
     * Builds the activity list: layout manager, adapter, divider, endless scrolling, and a delete
     * action for a fixed set of roles.
     */
    @Override
    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mAlmanacAdapter = new AlmanacAdapter(this);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerDecoration(mContext));
        mRecyclerView.setAdapter(mAlmanacAdapter);
        mRecyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // With total_page at 0 or 1 no further page is ever requested.
                if (total_page > 1) {
                    if (!isLoading()) {
                        if (NetworkUtils.isNetworkAvailable(mContext)) {
                            mAlmanacPresenter.loadActivities(true, "");
                        } else {
                            MessageUtils.showSnackbar(mRootView, R.string.internet);
                        }
                    }
                }
            }
        });
        // Here the role comes from UserPreferences, whereas onViewCreated reads it from
        // HomeScreen.userInfo.
        final UserPreferences userPrefs = UserPreferences.getInstance(mContext);
        // Only these roles may delete activities
        if (userPrefs.getRoleId() == 100 || userPrefs.getRoleId() == 8 ||
                userPrefs.getRoleId() == 22 || userPrefs.getRoleId() == 4) {
            mAlmanacAdapter.setActionListener(new AlmanacAdapter.AlmanacActionListener() {
                @Override
                public void onDeleteClicked(final AlmanacAdapter.AlmanacViewHolder holder,
                                            final int position, final Almanac almanac) {
                    // Network is checked before the dialog opens, not again when Delete is
                    // pressed.
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        MaterialDialog.Builder mbuilder = new MaterialDialog.Builder(mContext);
                        mbuilder.title(R.string.delete_activity);
                        mbuilder.content(R.string.delete_activity_msg);
                        mbuilder.cancelable(true);
                        mbuilder.buttonRippleColor(ContextCompat.getColor(mContext, R.color.gray_737373));
                        mbuilder.positiveText("Delete");
                        mbuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog d, @NonNull DialogAction w) {
                                // The row's bar shows and HomeScreen events are disabled until the
                                // reply.
                                holder.progressBar.setVisibility(View.VISIBLE);
                                getHomeScreen().disableEvents();
                                ApiRequest.deleteActivity(mContext, getHomeScreen().userInfo, almanac.logId,
                                        new ApiRequest.ApiRequestListener() {
                                            @Override
                                            public void result(boolean success, Object response) {
                                                // The bar is hidden before the detach check; when
                                                // the activity is gone the callback returns without
                                                // re-enabling events.
                                                holder.progressBar.setVisibility(View.GONE);
                                                if (getHomeScreen() == null) {
                                                    return;
                                                }
                                                getHomeScreen().enableEvents();
                                                // A failed request or a parse error falls through to
                                                // the internet error toast; both parsed outcomes
                                                // return early.
                                                if (success) {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject((String) response);
                                                        if (jsonObject.getBoolean("success")) {
                                                            // The row slides left by its own width over 300 ms.
                                                            // The item is removed only when the animation ends,
                                                            // and is looked up again in the list at that moment.
                                                            holder.itemView.animate()
                                                                    .translationX(-holder.itemView.getWidth())
                                                                    .setListener(new AnimatorEndListener() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animator animation) {
                                                                            // The list may change during the request and the
                                                                            // animation, so the captured position could name
                                                                            // another row; an index below 0 means the item is
                                                                            // already gone.
                                                                            int index = mLatestAlmanacList.indexOf(almanac);
                                                                            if (index < 0) {
                                                                                return;
                                                                            }
                                                                            mLatestAlmanacList.remove(index);
                                                                            mAlmanacAdapter.notifyItemRemoved(index);
                                                                            // Rebinds every remaining row so views after the
                                                                            // removed one pick up their shifted positions.
                                                                            mAlmanacAdapter.notifyItemRangeChanged(0, mLatestAlmanacList.size());
                                                                            // Deleting the last row swaps the list for the empty
                                                                            // view.
                                                                            if (mLatestAlmanacList.size() == 0) {
                                                                                setNoRecordVisibility(View.VISIBLE);
                                                                                mRecyclerView.setVisibility(View.GONE);
                                                                            }
                                                                        }
                                                                    }).setDuration(300).start();
                                                        } else {
                                                            MessageUtils.showToast(mContext, jsonObject.getString("message"));
                                                        }
                                                        return;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                MessageUtils.showToast(mContext, R.string.internet_error);
                                            }
                                        });
                            }
                        });
                        mbuilder.negativeText("Cancel");
                        mbuilder.show();
                    } else {
                        MessageUtils.showToast(mContext, R.string.internet);
                    }
                }
            });
        }
    }

    /**
     * Swipe refresh is disabled here because role 4 has no presenter for onSwipeRefresh to call.
     */
    public void setClassSpecificationAdapter() {
        mSwiperefershView.setEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerDecoration(mContext));
        mRecyclerView.setAdapter(new ClassSpecificationAdapter(this));
    }

    @Override
    public void setGUI(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.updates);
        mSwiperefershView = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        mDownLoader = (ProgressBar) view.findViewById(R.id.downLoader);
        tvNoRecordFound = (MyTextView) view.findViewById(R.id.tvNoRecord);
        tvNoRecordFound.setText(R.string.no_homework_assigned_today);
        llEmptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
    }

    @Override
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        // Toggles the empty-state container, not tvNoRecordFound itself.
        llEmptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        mSwiperefershView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.total_page = totalPage;
    }

    @Override
    public void showBottomLoader() {
        mDownLoader.setVisibility(View.VISIBLE);
    }
}
