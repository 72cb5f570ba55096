/*
 * Shows a pull-to-refresh, endlessly scrolling list of Almanac entries, filtered by entry type and
 * an optional date range, and acts as the ActivityView for an ActivityPresenter. The presenter is
 * created in onViewCreated. This fragment asks it to load through loadActivities, always passing
 * the current dateRange string. The presenter reports back through setLoading, setTotalPage, the
 * loader and empty-view methods, and the list exposed by getAlmanacList. Tapping an entry opens
 * DetailsScreen and marks it read. Users with certain role ids can also delete an entry, which
 * removes its row once the server confirms the delete.
 */
package almanac.menu;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.fragment.BaseFragment;
import app.activity.ActivityPresenter;
import app.activity.ActivityPresenterImpl;
import app.activity.ActivityView;
import app.util.UiUtils;
import app.util.AnimatorEndListener;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;
import app.util.Logger;
import app.util.MessageUtils;
import app.prefs.UserPreferences;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.AlmanacAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AlmanacUpdatesFragment extends BaseFragment implements ActivityView {

    /**
     * Assigned in setGUI; setAdapter and the delete animation both assume it is set.
     */
    private RecyclerView recyclerView;

    /**
     * Entries backing the adapter, handed out by getAlmanacList and edited in place by clearData
     * and the delete flow.
     */
    ArrayList<Almanac> almanacList = new ArrayList<>();

    AlmanacAdapter adapter;

    MyTextView filterText;
    private ProgressBar bottomLoader;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;
    private View rootView;
    /**
     * Set only by the presenter through setLoading; read here to skip a refresh or next-page load
     * while one is running.
     */
    private boolean loading = false;
    /**
     * Starts at 0, so endless scrolling requests no further pages until setTotalPage reports more
     * than one page.
     */
    private int totalPage = 0;
    /**
     * Empty means no date filter; otherwise it holds "YYYY-MM-DD--YYYY-MM-DD" as built in
     * showDateRangeDialog.
     */
    private String dateRange = "";
    ActivityPresenter presenter;
    private LayoutInflater inflater;

    // Maps the presenter's activity type to the label shown in the filter text
    private String filterLabel(int activityType) {
        // Any type other than 3, 23, 4 or 1 falls through to the default "All".
        String s = "All";
        switch (activityType) {
            case 3:
                s = "Homework";
                break;
            case 23:
                s = "News Letter";
                break;
            case 4:
                s = "Message";
                break;
            case 1:
                s = "Notice";
                break;
        }
        return s;
    }

    /**
     * Uses the inflater saved in onCreateView, so it must not be called before the view exists.
     */
    public void showDateRangeDialog() {
        View v = inflater.inflate(R.layout.dialog_calendarview, null);
        MaterialCalendarView calendarView = v.findViewById(R.id.calendarView);
        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.select_date_range).setView(v).setPositiveButton(android.R.string.ok, (dialog, which) -> {
            Logger.log("getSelectedDates:" + calendarView.getSelectedDates().size());
            // With nothing selected, OK leaves the filter unchanged.
            if (calendarView.getSelectedDates().size() > 0) {
                String newDateRage;
                // The calendar lists the two tapped days first and the days between after them.
                List<CalendarDay> calendarDayList = new ArrayList<>(calendarView.getSelectedDates());
                Collections.sort(calendarDayList, (a, b) -> a.getDate().compareTo(b.getDate()));
                CalendarDay startDay = calendarDayList.get(0);
                CalendarDay endDay = calendarDayList.get(calendarDayList.size() - 1);
                // CalendarDay months are zero-based, so 1 is added and single digits are
                // zero-padded: month index 2 gives "03" and index 10 gives "11"; day 5 gives "05".
                String startDayMonth = startDay.getMonth() + 1 > 9 ? startDay.getMonth() + 1 + "" : "0" + (startDay.getMonth() + 1);
                String startDayDay = startDay.getDay() > 9 ? startDay.getDay() + "" : "0" + startDay.getDay();
                String endDayMonth = endDay.getMonth() + 1 > 9 ? endDay.getMonth() + 1 + "" : "0" + (endDay.getMonth() + 1);
                String endDayDay = endDay.getDay() > 9 ? endDay.getDay() + "" : "0" + endDay.getDay();
                newDateRage = TextUtils.concat(String.valueOf(startDay.getYear()), "-", startDayMonth, "-", startDayDay, "--", String.valueOf(endDay.getYear()), "-", endDayMonth, "-", endDayDay).toString();

                // Picking the same range again changes nothing and triggers no reload.
                if (!dateRange.equalsIgnoreCase(newDateRage)) {
                    dateRange = newDateRage;
                    filterText.setText(filterLabel(presenter.getActivityType()) + "\nDate range: " + dateRange);
                    onSwipeRefresh();
                }

            }
        }).setNegativeButton(R.string.cancel, null).setNeutralButton("Remove Filter", (dialog, which) -> {
            // Only reloads when a range was actually set, so Remove Filter with no filter is a
            // no-op.
            if (!TextUtils.isEmpty(dateRange)) {
                dateRange = "";
                filterText.setText(filterLabel(presenter.getActivityType()));
                onSwipeRefresh();
            }
        }).create();

        // AlertDialog buttons exist only once the dialog is shown, so the neutral button is
        // recolored in the show listener and not before.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext, R.color.orange));

            }
        });
        // Range mode makes the selection a contiguous run of days, so the first and last sorted
        // entries are the range ends.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        alertDialog.show();
    }


    @Override
    public void callActivityDetail(Almanac almanac) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("almanac", almanac);
        startActivity(new Intent(mContext, DetailsScreen.class).putExtras(bundle));
        // Only an entry whose order is 0 is changed to 1 and sent to ApiRequest.updateReadStatus;
        // entries with any other order skip both steps.
        if (almanac.getOrder() == 0) {
            // The order change and redraw run on the UI thread 200 ms later, after the details
            // screen has been started.
            swipeRefreshLayout.postDelayed(new Runnable() {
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
     * Empties the list without notifying the adapter.
     */
    public void clearData() {
        almanacList.clear();
    }

    @Override
    public ArrayList<Almanac> getAlmanacList() {
        return almanacList;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Returns null once the fragment is detached, which the delete callback checks for.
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
        // Kept for showDateRangeDialog, which inflates its calendar layout with it.
        this.inflater = inflater;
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
     * If a load is already running, the spinner is turned off and no second load starts; without
     * network, a snackbar is shown instead.
     */
    public void onSwipeRefresh() {
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefreshLayout.setRefreshing(true);
                // Unlike the endless-scroll call in setAdapter, this passes false.
                presenter.loadActivities(false, dateRange);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showSnackbar(rootView, R.string.internet);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        presenter = new ActivityPresenterImpl(this, 0);
        // Relies on setGUI having already assigned swipeRefreshLayout; otherwise this call throws.
        setPullToRefreshListener();
    }

    @Override
    public void setAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AlmanacAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(mContext));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page and item counts from the scroll listener are not used; more pages are
                // requested only when the last load reported more than one page and no load is
                // running.
                if (totalPage > 1 && !isLoading()) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        presenter.loadActivities(true, dateRange);
                    } else {
                        MessageUtils.showSnackbar(rootView, R.string.internet);
                    }
                }
            }
        });

        // Deleting is only offered to these roles
        final UserPreferences userPreferences = UserPreferences.getInstance(mContext);
        // If the role id matches none of these, no action listener is attached to the adapter.
        if (userPreferences.getRoleId() == 100 || userPreferences.getRoleId() == 8 || userPreferences.getRoleId() == 22 || userPreferences.getRoleId() == 4) {
            adapter.setActionListener(new AlmanacAdapter.AlmanacActionListener() {
                @Override
                public void onDeleteClicked(AlmanacAdapter.AlmanacViewHolder vh, int position, final Almanac almanac) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
                        builder.title(R.string.delete_activity);
                        builder.content(R.string.delete_activity_msg);
                        builder.cancelable(true);
                        builder.buttonRippleColor(ContextCompat.getColor(mContext, R.color.gray_737373));
                        builder.positiveText("Delete");
                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The row's spinner shows and the home screen's events are
                                // disabled until the server answers.
                                vh.progressBar.setVisibility(View.VISIBLE);
                                getHomeScreen().disableEvents();
                                ApiRequest.deleteActivity(mContext, getHomeScreen().userInfo, almanac.logId, new ApiRequest.ApiRequestListener() {
                                    @Override
                                    public void result(boolean success, Object response) {
                                        vh.progressBar.setVisibility(View.GONE);
                                        // If the fragment has been detached by the time the answer
                                        // arrives, the callback stops here and the home screen's
                                        // events are not re-enabled.
                                        if (getHomeScreen() == null) {
                                            return;
                                        }
                                        getHomeScreen().enableEvents();
                                        if (success) {
                                            try {
                                                JSONObject jsonObject = new JSONObject((String) response);
                                                // A request can succeed while the JSON body reports
                                                // failure; in that case the server's message is
                                                // shown as a toast.
                                                if (jsonObject.getBoolean("success")) {
                                                    // The row slides left by its own width over 300 ms,
                                                    // and the list entry is removed only when the
                                                    // animation ends.
                                                    vh.itemView.animate().translationX(-vh.itemView.getWidth()).setListener(new AnimatorEndListener() {
                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            // The entry is looked up again, as the list may
                                                            // have changed since delete was tapped.
                                                            int index = almanacList.indexOf(almanac);
                                                            if (index >= 0) {
                                                                almanacList.remove(index);
                                                                adapter.notifyItemRemoved(index);
                                                            }
                                                            // Rows after the removed one shift up, so all
                                                            // remaining rows are rebound to refresh the
                                                            // positions they hold.
                                                            adapter.notifyItemRangeChanged(0, almanacList.size());
                                                            // After the last entry is deleted, the empty view
                                                            // replaces the list.
                                                            if (almanacList.size() == 0) {
                                                                setNoRecordVisibility(View.VISIBLE);
                                                                recyclerView.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }).setDuration(300).start();
                                                } else {
                                                    MessageUtils.showToast(mContext, jsonObject.getString("message"));
                                                }
                                                // Both JSON outcomes end here; a parse failure or an
                                                // unsuccessful request falls through to the generic
                                                // error toast.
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
                        builder.negativeText("Cancel");
                        builder.show();
                    } else {
                        MessageUtils.showToast(mContext, R.string.internet);
                    }
                }
            });
        }
    }

    @Override
    public void setGUI(View view) {
        recyclerView = view.findViewById(R.id.updates);
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);
        bottomLoader = view.findViewById(R.id.downLoader);
        emptyView = view.findViewById(R.id.llEmptyView);
        filterText = view.findViewById(R.id.tvFilter);
        // Extra line spacing fits the second line that showDateRangeDialog adds for the date
        // range.
        filterText.setLineSpacing(0, 1.3f);
        ImageView ivDate = view.findViewById(R.id.ivDate);
        ImageView ivFilter = view.findViewById(R.id.ivFilter);
        filterText.setVisibility(View.VISIBLE);
        ivDate.setVisibility(View.VISIBLE);
        ivFilter.setVisibility(View.VISIBLE);
        UiUtils.showWords(view);
        filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) ivFilter.getLayoutParams();
        // An anchor of 0 removes the ALIGN_BOTTOM rule, so both icons are placed by the top margin
        // set next.
        layoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        layoutParam.topMargin = getResources().getDimensionPixelSize(R.dimen.size_8);
        layoutParam = (RelativeLayout.LayoutParams) ivDate.getLayoutParams();
        layoutParam.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        layoutParam.topMargin = getResources().getDimensionPixelSize(R.dimen.size_8);

        ivFilter.setOnClickListener(view1 -> {

            // The button is disabled and dimmed for 200 ms, so a double tap does not open two
            // menus.
            view1.setClickable(false);
            view1.setAlpha(.5f);
            view1.postDelayed(() -> {
                view1.setClickable(true);
                view1.setAlpha(1f);
            }, 200);
            PopupMenu popupMenu = new PopupMenu(mContext, view1);
            popupMenu.getMenu().add("All");
            popupMenu.getMenu().add("Event");
            popupMenu.getMenu().add("Homework");
            popupMenu.getMenu().add("News Letter");
            popupMenu.getMenu().add("Message");
            popupMenu.getMenu().add("Notice");
            // Menu selection is handled by FilterMenuItemListener, which is given this fragment.
            popupMenu.setOnMenuItemClickListener(new FilterMenuItemListener(this));
            popupMenu.show();
        });
        ivDate.setOnClickListener(view1 -> {
            // The same 200 ms guard keeps a double tap from opening two date dialogs.
            view1.setClickable(false);
            view1.setAlpha(.5f);
            view1.postDelayed(() -> {
                view1.setClickable(true);
                view1.setAlpha(1f);
            }, 200);
            showDateRangeDialog();
        });
    }

    @Override
    public void setLoading(boolean loading) {
        // Called by the presenter around each load; onSwipeRefresh and onLoadMore read the flag.
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        // Pulling down runs the same path as a filter change, so network and in-progress checks
        // apply there too.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    @Override
    public void setTotalPage(int totalPage) {
        // Read only by the endless-scroll listener in setAdapter.
        this.totalPage = totalPage;
    }

    @Override
    public void showBottomLoader() {
        bottomLoader.setVisibility(View.VISIBLE);
    }

}
