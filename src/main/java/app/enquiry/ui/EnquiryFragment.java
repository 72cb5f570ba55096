/*
 * Shows a date-filtered list of enquiries and hands loading and per-item actions to an
 * EnquiryChatController. onViewCreated sets the default one-year range, builds the controller,
 * wires the views and adapter, then starts the first load. The swipe gesture, the endless scroll
 * listener and each range change pass the current dateRange to loadEnquiries: refreshes pass false
 * and the scroll listener passes true. The calendar dialog replaces dateRange and the close button
 * restores the default. The controller works on the screen through the EnquiryChatView getters and
 * setters at the end.
 */
package app.enquiry.ui;

import app.fragment.BaseFragment;
import app.util.UiUtils;
import app.util.EndlessScrollListener;
import app.util.Logger;
import app.util.MessageUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.activities.addenquiry.AddEnquiry;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.EnquiryAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EnquiryFragment extends BaseFragment implements EnquiryChatView, SwipeRefreshLayout.OnRefreshListener {
    /**
     * This class only hands this list out through getEnquiries and never reads or writes its
     * contents itself.
     */
    ArrayList<HashMap<String, String>> records = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private View rootView;
    private EnquiryAdapter adapter;
    private EnquiryChatController presenter;
    private LinearLayout emptyView;
    private ImageView closeButton;
    private MyTextView filterText;
    private ProgressBar bottomLoader;
    /**
     * The default has the form yyyy-MM-dd--yyyy-MM-dd: the same date one year back (28 February
     * when that day does not exist), through today.
     */
    private String dateRange;
    /**
     * Kept from onCreateView so showDateRangePicker can inflate its dialog layout, which means the
     * picker works only after the view exists.
     */
    private LayoutInflater inflater;

    /**
     * Calendar.MONTH counts from 0, hence the +1. Month and day are zero-padded to two digits, so
     * a month of 3 becomes "03" and a day of 7 becomes "07".
     */
    private void setTodayDateRange() {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());

        final int year = calendar.get(Calendar.YEAR);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        String month = (calendar.get(Calendar.MONTH) + 1) + "";
        month = month.length() > 1 ? month : "0" + month;
        String dayOfMonth = day > 9 ? day + "" : "0" + day;
        // The clone is moved back a year only to read its day, which Calendar clamps when that day
        // is missing; the start's year and month come from today's values.
        Calendar start = (Calendar) calendar.clone();
        start.add(Calendar.YEAR, -1);
        final int startDay = start.get(Calendar.DAY_OF_MONTH);
        String startDayOfMonth = startDay > 9 ? startDay + "" : "0" + startDay;

        dateRange = TextUtils.concat(String.valueOf(year - 1), "-", month, "-", startDayOfMonth, "--", String.valueOf(year), "-", month, "-", dayOfMonth).toString();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_reception, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        // dateRange must be set before onRefresh reads it, and setGUI must run before setAdapter
        // because setAdapter uses recyclerView. The load comes last, once every view is in place.
        setTodayDateRange();
        presenter = new EnquiryChatController(this);
        setGUI(view);
        setAdapter();
        onRefresh();
    }

    /**
     * Opens the form for a new enquiry (HomeScreen's add button); the list shows it after the next
     * refresh.
     */
    public void openAddEnquiry() {
        startActivity(new Intent(mContext, AddEnquiry.class));
    }

    /**
     * On OK, the earliest and latest selected days become dateRange and trigger a reload. If
     * nothing is selected, or the range equals the current one, OK just closes the dialog.
     */
    public void showDateRangePicker() {
        View layout = inflater.inflate(R.layout.dialog_calendarview, null);
        final MaterialCalendarView calendarView = layout.findViewById(R.id.calendarView);
        Dialog alert = new AlertDialog.Builder(mContext)
                .setTitle(R.string.select_date_range)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.log("getSelectedDates:" + calendarView.getSelectedDates().size());
                        if (calendarView.getSelectedDates().size() > 0) {
                            // The calendar lists the two tapped days first and the days between after them.
                            List<CalendarDay> days = new ArrayList<>(calendarView.getSelectedDates());
                            // After sorting, index 0 is the earliest day and the last index is the
                            // latest, whichever end was tapped first. If a single day is selected,
                            // both ends are that day.
                            Collections.sort(days, (a, b) -> a.getDate().compareTo(b.getDate()));

                            CalendarDay startDay = days.get(0);
                            // mDayStart holds the month part and mMonthStart the day part, so the
                            // string below reads year-month-day, like the default range.
                            int mDayStart = startDay.getMonth() + 1;
                            int mMonthStart = startDay.getDay();

                            String mStartDay = mDayStart > 9 ? mDayStart + "" : "0" + mDayStart;
                            String mStartMonth = mMonthStart > 9 ? mMonthStart + "" : "0" + mMonthStart;

                            CalendarDay lastDay = days.get(days.size() - 1);
                            int mDayLast = lastDay.getMonth() + 1;
                            int mMonthLast = lastDay.getDay();

                            String mEndDay = mDayLast > 9 ? mDayLast + "" : "0" + mDayLast;
                            String mEndMonth = mMonthLast > 9 ? mMonthLast + "" : "0" + mMonthLast;

                            String queryString = TextUtils.concat(
                                    String.valueOf(startDay.getYear()), "-", mStartDay, "-", mStartMonth,
                                    "--",
                                    String.valueOf(lastDay.getYear()), "-", mEndDay, "-", mEndMonth).toString();

                            // Picking the range that is already set skips the reload; a new range
                            // also shows the close button that clears it.
                            if (!dateRange.equalsIgnoreCase(queryString)) {
                                closeButton.setVisibility(View.VISIBLE);
                                UiUtils.showWords((View) closeButton.getParent());
                                dateRange = queryString;
                                filterText.setText("Date range: " + dateRange);
                                onRefresh();
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        // Range mode is what makes getSelectedDates return the whole span that the OK handler
        // sorts.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        alert.show();
    }

    @Override
    public void onDestroyView() {
        // Each onViewCreated builds a new controller, so the one tied to the old views is detached
        // here. onDestroy calls detach again on the same instance.
        super.onDestroyView();
        presenter.detach();
    }

    @Override
    public void onDestroy() {
        presenter.detach();
        super.onDestroy();
    }

    /**
     * Runs on first view creation, on a swipe, and after the range is changed or reset; it always
     * asks for a fresh load of the current dateRange.
     */
    @Override
    public void onRefresh() {
        presenter.loadEnquiries(false, dateRange);
    }

    /**
     * Needs recyclerView from setGUI. The scroll listener ignores its page and count arguments: it
     * requests more with the current range when the network is up, and otherwise only shows the
     * no-internet message.
     */
    public void setAdapter() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new EnquiryAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (com.zennolix.networkOperations.NetworkUtils.isNetworkAvailable(mContext)) {
                    presenter.loadEnquiries(true, dateRange);
                } else {
                    MessageUtils.showMessage(rootView, R.string.internet);
                }
            }
        });

    }

    /**
     * Looks up the views used by the other methods and by the controller's callbacks, so it must
     * run before setAdapter and before any callback reaches bottomLoader or emptyView.
     */
    public void setGUI(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.updates);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        bottomLoader = (ProgressBar) view.findViewById(R.id.downLoader);
        MyTextView noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.enquiry_list_record_not_found);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        swipeRefresh.setOnRefreshListener(this);

        filterText = view.findViewById(R.id.tvFilter);
        closeButton = view.findViewById(R.id.ivClose);
        SearchView search = view.findViewById(R.id.mSearchView);
        search.setMaxWidth(getResources().getDisplayMetrics().widthPixels);

        view.findViewById(R.id.ivCalendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The icon ignores taps during the 300 ms fade from 0.4 back to full alpha, and
                // the end listener makes it clickable again.
                view.setClickable(false);
                view.setAlpha(0.4f);
                view.animate().setDuration(300).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setClickable(true);
                    }
                }).start();
                showDateRangePicker();

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the filter: hides the close button, clears the label, restores the
                // default range and reloads. Unlike the picker, this reloads even when the range
                // is already the default.
                view.setVisibility(View.GONE);
                UiUtils.showWords((View) view.getParent());
                view.setAlpha(0.5f);
                filterText.setText("");
                setTodayDateRange();
                onRefresh();
            }
        });

    }

    @Override
    public HomeScreen getHomeScreen() {
        // Casts the host activity, so the fragment must live in a HomeScreen. When getActivity()
        // is null, before attach or after detach, the result is null.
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
    public EnquiryAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void showItalkList(ImageView button, String enquiryId) {
        presenter.showItalkList(button, enquiryId);
    }

    @Override
    public void sendNotification(ImageView button, String enquiryId, String status) {
        presenter.sendNotification(button, enquiryId, status);
    }

    @Override
    public void setProgressVisibility(int visibility) {
        bottomLoader.setVisibility(visibility);
    }

    /**
     * Returns the fragment's own list, so whatever the caller changes is what this fragment holds.
     */
    @Override
    public ArrayList<HashMap<String, String>> getEnquiries() {
        return records;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

}
