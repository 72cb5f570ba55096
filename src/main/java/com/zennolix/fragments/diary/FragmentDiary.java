/*
 * Shows a paginated, swipe-refreshable list of Almanac entries that the user can open, mark as
 * read and delete. ActivityPresenterImpl is built in onViewCreated with this fragment as its
 * ActivityView, and the fragment owns mLatestAlmanacList, which it hands out through
 * getAlmanacList. Pull-to-refresh requests loadActivities(false, "") and the endless-scroll
 * listener requests loadActivities(true, ""); the isLoading flag, set through setLoading, keeps a
 * new request from starting while one runs. Deleting goes through a confirm dialog, a server call
 * and a slide-out animation before the entry leaves the list.
 */
package com.zennolix.fragments.diary;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.fragment.BaseFragment;
import app.activity.ActivityPresenter;
import app.activity.ActivityPresenterImpl;
import app.activity.ActivityView;
import app.util.AnimatorEndListener;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;
import app.util.MessageUtils;

import android.animation.Animator;
import android.app.Activity;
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
import com.zennolix.adapters.AlmanacAdapter;
import com.zennolix.adapters.ClassSpecificationAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.homework.specs.HomeworkHost;
import com.zennolix.models.Almanac;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

@Keep
public class FragmentDiary extends BaseFragment implements ActivityView, HomeworkHost {

    private RecyclerView mRecyclerView;
    private ProgressBar mDownLoader;
    private SwipeRefreshLayout mSwiperefershView;
    private View mRootView;
    private MyTextView tvNoRecordFound;
    private LinearLayout llEmptyView;


    /**
     * Entries shown by mAlmanacAdapter; getAlmanacList returns this same instance, so clearing or
     * removing here changes what its readers see, and notityChangedAdapter must follow such a
     * change.
     */
    private ArrayList<Almanac> mLatestAlmanacList = new ArrayList<>();
    private AlmanacAdapter mAlmanacAdapter;
    private ActivityPresenter mAlmanacPresenter;
    /**
     * True while a page request is in flight, as reported through setLoading; both onSwipeRefresh
     * and onLoadMore start nothing new while it is set.
     */
    private boolean isLoading = false;
    /**
     * Page count reported through setTotalPage; load-more is tried only when it is greater than 1,
     * so with 0 or 1, scrolling to the end fetches nothing.
     */
    private int total_page = 0;
    private ArrayList<Specification> specificationList;


    /**
     * Opens DetailsScreen with the entry serialized under "almanac". An entry whose order is 0
     * also has its read status sent with its log id, and 200 ms later its order becomes 1 and the
     * list is redrawn. Entries with any other order are only opened.
     */
    @Override
    public void callActivityDetail(final Almanac pAlmanac) {
        Bundle b = new Bundle();
        b.putSerializable("almanac", pAlmanac);

        startActivity(new Intent(mContext, DetailsScreen.class).putExtras(b));
        if (pAlmanac.getOrder() == 0) {
            mSwiperefershView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pAlmanac.setOrder(1);
                    notityChangedAdapter();
                }
            }, 200);
            ApiRequest.updateReadStatus(mContext, getHomeScreen().userInfo, pAlmanac.getLogId());
        }
    }

    /**
     * Empties the shared list without notifying the adapter, so a notityChangedAdapter call is
     * needed before the RecyclerView reflects it.
     */
    public void clearData() {
        mLatestAlmanacList.clear();
    }

    /**
     * Starts CreateHomework with the specification as a parcelable and a true boolean extra keyed
     * by this class's name, but only with a network; otherwise a toast is shown and nothing
     * starts.
     */
    @Override
    public void createHomework(Specification s) {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            Bundle b = new Bundle();
            b.putParcelable("specification", s);
            startActivity(new Intent(mContext, CreateHomework.class).putExtra(FragmentDiary.class.getName(), true).putExtras(b));
        } else {
            MessageUtils.showToast(mContext, R.string.internet);
        }
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return mLatestAlmanacList;
    }

    /**
     * Casts the host activity, so it returns null once the fragment is detached, which the delete
     * callback checks for.
     */
    @Override
    public HomeScreen getHomeScreen() {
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

    /**
     * Redraws the whole list, then swaps views: a non-empty list shows the RecyclerView, while an
     * empty one hides it and shows llEmptyView.
     */
    @Override
    public void notityChangedAdapter() {
        mAlmanacAdapter.notifyDataSetChanged();
        if (mLatestAlmanacList.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            setNoRecordVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            setNoRecordVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Because && binds tighter than ||, request code 1010 refreshes for any result code, while
        // 2000 refreshes only with RESULT_OK.
        if (requestCode == 1010 || requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            onSwipeRefresh();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_almanac_updates, container, false);
    }


    @Override
    public void onDestroy() {
        // mAlmanacPresenter is only assigned in onViewCreated, so it is still null if the view was
        // never created.
        if (mAlmanacPresenter != null)
            mAlmanacPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mAlmanacPresenter != null)
            mAlmanacPresenter.onDestroy();
        super.onDestroyView();
    }

    /**
     * Pull-to-refresh handler, also run after matching activity results. While a request is in
     * flight, or with no network, the spinner that the gesture started is switched off at once;
     * otherwise it is kept on and loadActivities(false, "") is called.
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
        mAlmanacPresenter = new ActivityPresenterImpl(this, 9);
        // setPullToRefreshListener dereferences mSwiperefershView, so setGUI must already have
        // filled it.
        setPullToRefreshListener();
    }

    /**
     * Builds the list with a LinearLayoutManager that is shared with the endless-scroll listener.
     * It sets up the adapter with its delete handler, applies the role-4 adapter flags and adds
     * load-more on scroll.
     */
    @Override
    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mAlmanacAdapter = new AlmanacAdapter(this);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerDecoration(mContext));
        mRecyclerView.setAdapter(mAlmanacAdapter);
        mAlmanacAdapter.setActionListener(new AlmanacAdapter.AlmanacActionListener() {
            @Override
            public void onDeleteClicked(final AlmanacAdapter.AlmanacViewHolder holder, final int position, final Almanac almanac) {
                // The confirm dialog is offered only with a network, and the delete request runs
                // only after the positive button.
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    MaterialDialog.Builder d = new MaterialDialog.Builder(mContext);
                    d.title(R.string.delete_activity);
                    d.content(R.string.delete_activity_msg);
                    d.cancelable(true);
                    d.buttonRippleColor(ContextCompat.getColor(mContext, R.color.gray_737373));
                    d.positiveText("Delete");
                    d.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The row's own progress bar is shown and disableEvents is called on
                            // the home screen; the callback hides the bar and calls enableEvents
                            // once the server answers.
                            holder.progressBar.setVisibility(View.VISIBLE);
                            getHomeScreen().disableEvents();
                            ApiRequest.deleteActivity(mContext, getHomeScreen().userInfo, almanac.logId, new ApiRequest.ApiRequestListener() {
                                @Override
                                public void result(boolean pIsSuccess, Object pResult) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    // The answer can arrive after the fragment is detached; then
                                    // only the row's progress bar is hidden and nothing else is
                                    // touched.
                                    if (getHomeScreen() == null) {
                                        return;
                                    }
                                    getHomeScreen().enableEvents();
                                    // The result is parsed as a JSON string. A true "success"
                                    // slides the row out and a false one shows the server's
                                    // "message", and both branches return. A failed request, a
                                    // non-string result or a parse error falls through to the
                                    // internet_error toast.
                                    if (pIsSuccess) {
                                        try {
                                            JSONObject jsonObject = new JSONObject((String) pResult);
                                            if (jsonObject.getBoolean("success")) {
                                                // The row slides left by its own width over 300 ms,
                                                // and the entry is removed only when the animation
                                                // ends.
                                                holder.itemView.animate().translationX(-holder.itemView.getWidth()).setListener(new AnimatorEndListener() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        // The entry is looked up again, as the list may
                                                        // have changed since delete was tapped.
                                                        int index = mLatestAlmanacList.indexOf(almanac);
                                                        if (index >= 0) {
                                                            mLatestAlmanacList.remove(index);
                                                            mAlmanacAdapter.notifyItemRemoved(index);
                                                        }
                                                        // Every remaining row is rebound after the removal,
                                                        // and an emptied list switches to the empty view,
                                                        // just as notityChangedAdapter would.
                                                        mAlmanacAdapter.notifyItemRangeChanged(0, mLatestAlmanacList.size());
                                                        if (mLatestAlmanacList.size() == 0) {
                                                            setNoRecordVisibility(View.VISIBLE);
                                                            mRecyclerView.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }).setDuration(300).start();
                                                return;
                                            } else {
                                                MessageUtils.showToast(mContext, jsonObject.getString("message"));
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    MessageUtils.showToast(mContext, R.string.internet_error);
                                }
                            });
                        }
                    });
                    d.negativeText("Cancel");
                    d.show();
                } else {
                    MessageUtils.showToast(mContext, R.string.internet);
                }
            }
        });

        // Role id 4 turns on both the read-only and the edit-visible flags of the adapter; other
        // roles keep the adapter's defaults.
        if (getHomeScreen().userInfo.getRoleId() == 4) {
            mAlmanacAdapter.setReadOnly(true);
            mAlmanacAdapter.setEditVisible(true);
        }

        mRecyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                // Calls loadActivities with true only when more than one page was reported and no
                // request is running; offline, it shows a snackbar instead.
                if (FragmentDiary.this.total_page > 1 && !FragmentDiary.this.isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        mAlmanacPresenter.loadActivities(true, "");
                    } else
                        MessageUtils.showSnackbar(mRootView, R.string.internet);
                }
            }
        });
    }

    /**
     * Replaces the list with a ClassSpecificationAdapter over this host and disables
     * pull-to-refresh; nothing in this method restores the almanac adapter or refresh.
     */
    public void setClassSpecificationAdapter() {
        mSwiperefershView.setEnabled(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerDecoration(mContext));
        mRecyclerView.setAdapter(new ClassSpecificationAdapter(this));
    }

    /**
     * Looks up the views from the inflated layout and sets the empty-state text to no_diary_today.
     * It must run before setPullToRefreshListener, setAdapter or any other method that touches
     * these fields.
     */
    @Override
    public void setGUI(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.updates);
        mSwiperefershView = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        mDownLoader = (ProgressBar) view.findViewById(R.id.downLoader);
        tvNoRecordFound = (MyTextView) view.findViewById(R.id.tvNoRecord);
        tvNoRecordFound.setText(R.string.no_diary_today);

        llEmptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
    }


    @Override
    public void setLoading(boolean pIsLoading) {
        isLoading = pIsLoading;
    }

    @Override
    public void setNoRecordVisibility(int pVisibility) {
        llEmptyView.setVisibility(pVisibility);
    }

    public void setPullToRefreshListener() {
        mSwiperefershView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    /**
     * Stored for the load-more check in the scroll listener that setAdapter adds.
     */
    @Override
    public void setTotalPage(int pTotalPage) {
        total_page = pTotalPage;
    }

    @Override
    public void showBottomLoader() {
        mDownLoader.setVisibility(View.VISIBLE);
    }
}
