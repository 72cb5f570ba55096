/*
 * Shows the visitor list and hands all loading to a VisitorListPresenter, which calls back through
 * the VisitorListView methods here to read the lists, refresh layout and home screen and to set
 * progress and empty-state visibility. Users with role id 17 get a search box, purpose field,
 * date-range dialog and endless scrolling, all going through loadVisitorPage; other users reload
 * the list with loadVisitors. A separate OTP dialog looks up visitors by a six-character code: the
 * presenter fills pendingVisitors, OtpVisitorAdapter reads it back through getOtpVisitors, and a
 * tap there asks the presenter to verify that visitor. Setup depends on order, since onCreateView
 * stores the inflater and onViewCreated then sets the root view, presenter, views and adapter
 * before the first load.
 */
package com.zennolix.fragments.visitor;

import app.fragment.BaseFragment;
import app.util.DividerDecoration;
import app.util.EndlessScrollListener;
import app.util.ImageUtils;
import app.util.Logger;
import app.util.MessageUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.VisitorAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.visitor.visitorlist.VisitorListPresenter;
import com.zennolix.fragments.visitor.visitorlist.VisitorListView;
import com.zennolix.models.Visitor;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VisitorListFragment extends BaseFragment implements VisitorListView, SwipeRefreshLayout.OnRefreshListener {
    private View rootView;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;
    private ProgressBar progressBar;
    private LayoutInflater inflater;

    private VisitorListPresenter presenter;

    private LinearLayout filterLayout;
    private EditText edtSearch, edtPurpose;
    private MyTextView tvSearch, tvDate;
    private ImageView ivCalendar;

    /**
     * Backs the main list and is handed to the presenter through getVisitors; notityChangedAdapter
     * redraws it after changes.
     */
    ArrayList<Visitor> visitors = new ArrayList<>();
    /**
     * Holds OTP lookup results; it is cleared each time the OTP dialog opens, so a new dialog
     * never shows an earlier lookup.
     */
    ArrayList<Visitor> pendingVisitors = new ArrayList<Visitor>();
    private VisitorAdapter adapter;
    /**
     * Only the newest OTP dialog is tracked; opening another or destroying the view dismisses the
     * one still showing.
     */
    private AlertDialog mOtpDiloag;
    /**
     * Empty means no date filter; otherwise it holds "start--end" with each side as year-MM-dd,
     * and it goes into every loadVisitorPage call.
     */
    private String selectDateRange = "";

    public void openAddVisitor() {
        getHomeScreen().startActivityForResult(new Intent(getHomeScreen(), AddVisitorDetail.class), BaseActivity.ACTION_ADD_VISITOR);
    }

    public void showDateFilterDialog() {
        View view = inflater.inflate(R.layout.dialog_calendarview, null);
        final MaterialCalendarView calendarView = (MaterialCalendarView) view.findViewById(R.id.calendarView);

        // Uses mContext and the inflater kept from onCreateView, so the dialog can only open once
        // the view exists.
        final AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.select_date_range)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    Logger.log("getSelectedDates:" + calendarView.getSelectedDates().size());
                    String range = "";
                    // With no day selected, OK changes nothing and any earlier filter stays in
                    // place.
                    if (calendarView.getSelectedDates().size() > 0) {
                        // The range runs from the first to the last selected day, with zero-padded parts
                        // The calendar lists the two tapped days first and the days between after them.
                        List<CalendarDay> calendarDays = new ArrayList<>(calendarView.getSelectedDates());
                        Collections.sort(calendarDays, (a, b) -> a.getDate().compareTo(b.getDate()));
                        CalendarDay startDate = calendarDays.get(0);
                        CalendarDay endDate = calendarDays.get(calendarDays.size() - 1);
                        // The month gets one added, and single-digit parts get a leading zero, so
                        // month index 2 and day 7 become "03" and "07" while day 12 stays "12".
                        int startMonth = startDate.getMonth() + 1;
                        int startDay = startDate.getDay();
                        String monthStart = startMonth > 9 ? (startMonth + "") : ("0" + startMonth);
                        String dayStart = startDay > 9 ? (startDay + "") : ("0" + startDay);

                        int endMonth = endDate.getMonth() + 1;
                        String monthEnd = endMonth > 9 ? (endMonth + "") : ("0" + endMonth);
                        String dayEnd = endDate.getDay() + "";
                        dayEnd = endDate.getDay() > 9 ? dayEnd : ("0" + dayEnd);

                        range = TextUtils.concat(startDate.getYear() + "", "-", monthStart, "-", dayStart, "--", endDate.getYear() + "", "-", monthEnd, "-", dayEnd).toString();
                        // Choosing the same range again skips the reload.
                        if (!selectDateRange.equalsIgnoreCase(range)) {
                            tvDate.setVisibility(View.VISIBLE);
                            selectDateRange = range;
                            tvDate.setText(selectDateRange);
                            onRefresh();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null)
                .setNeutralButton("Remove Filter", (dialogInterface, i) -> {
                    tvDate.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(selectDateRange)) {
                        selectDateRange = "";
                        onRefresh();
                    }
                }).create();
        // Dialog buttons exist only once the dialog is shown, so the neutral button is recolored
        // in the show callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext, R.color.orange));
            }
        });
        // Range mode is set before the dialog shows, so the first taps already pick a start and
        // end day.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_RANGE);
        dialog.show();
    }

    /**
     * Needs rootView, so it runs only after onViewCreated stores it; setAdapter then relies on the
     * filter views looked up here.
     */
    public void bindViews() {
        recyclerView = rootView.findViewById(R.id.updates);
        swipeRefreshLayout = rootView.findViewById(R.id.swiperefersh);
        progressBar = rootView.findViewById(R.id.downLoader);

        MyTextView tvNorecord = rootView.findViewById(R.id.tvNoRecord);
        tvNorecord.setText(R.string.visitors_record_not_found);
        emptyView = rootView.findViewById(R.id.llEmptyView);

        filterLayout = rootView.findViewById(R.id.llFilter);
        tvSearch = rootView.findViewById(R.id.tvSearch);
        edtPurpose = rootView.findViewById(R.id.edtPurpose);
        edtSearch = rootView.findViewById(R.id.edtSearch);
        ivCalendar = rootView.findViewById(R.id.ivCalendar);
        tvDate = rootView.findViewById(R.id.tvDate);

        swipeRefreshLayout.setOnRefreshListener(this);
    }

    public void showOtpDialog() {
        // Any dialog still showing is closed before mOtpDiloag is replaced, since later code can
        // only reach the newest one.
        if (mOtpDiloag != null && mOtpDiloag.isShowing())
            mOtpDiloag.dismiss();

        pendingVisitors.clear();
        View view = inflater.inflate(R.layout.verify_otp, null, false);
        mOtpDiloag = new AlertDialog.Builder(mContext).setView(view).create();

        MyTextView cancel = view.findViewById(R.id.tvCancel);
        EditText edtOtp = view.findViewById(R.id.edtOTP);
        MyTextView btnSearch = view.findViewById(R.id.btnSearch);
        ProgressBar progressBar = view.findViewById(R.id.mProgressBar);
        RecyclerView pRecyclerView = view.findViewById(R.id.mRecyclerView);
        pRecyclerView.addItemDecoration(new DividerDecoration(mContext));
        pRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter reads pendingVisitors through this fragment, so clearing that list above
        // makes it start empty.
        final OtpVisitorAdapter pAdapter = new OtpVisitorAdapter(this);
        pRecyclerView.setAdapter(pAdapter);
        ImageUtils.setTintedBackground(btnSearch, R.drawable.round_corner_rectangle, R.color.present);

        btnSearch.setOnClickListener(v -> {
            // Only exactly six characters start a lookup, and other lengths ignore the tap; the
            // presenter gets the dialog, button, progress bar and adapter so it can show progress
            // and refresh the results itself.
            if (edtOtp.length() == 6)
                presenter.loadVisitorsByOtp(mOtpDiloag, v, progressBar, edtOtp.getText().toString(), pAdapter);
        });

        cancel.setOnClickListener(view1 -> {
            // Turning off the Cancel view's clicks stops repeat taps while the dialog closes.
            view1.setClickable(false);
            if (mOtpDiloag != null && mOtpDiloag.isShowing())
                mOtpDiloag.dismiss();
        });
        // A transparent window background lets the layout's own background set the dialog's look.
        mOtpDiloag.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mOtpDiloag.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Back presses and outside taps leave it open, so within this code only Cancel or the
        // presenter can close it.
        mOtpDiloag.setCancelable(false);
        mOtpDiloag.show();
    }


    @Override
    public ArrayList<Visitor> getOtpVisitors() {
        return pendingVisitors;
    }


    @Override
    public void onVisitorAction(View view, Visitor selectedVisitor, OtpVisitorAdapter pAdapter) {
        // Passes the current OTP dialog along with the tapped visitor and its adapter so the
        // presenter can update that dialog.
        presenter.verifyVisitor(mOtpDiloag, view, selectedVisitor, pAdapter);
    }

    @Override
    public void setLoadMoreVisibility(int visible) {
        progressBar.setVisibility(visible);
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Casts the host activity, so the fragment must live in a HomeScreen; getActivity returns
        // null while detached.
        return ((HomeScreen) getActivity());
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
    public ArrayList<Visitor> getVisitors() {
        return visitors;
    }

    @Override
    public void notityChangedAdapter() {
        // Redraws the whole list, as the presenter passes no positions of what changed.
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for inflating the date and OTP dialogs later.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_visitor_list, container, false);
    }

    @Override
    public void onDestroy() {
        // Detach runs both here and in onDestroyView.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dismissing the OTP dialog keeps it from staying on screen once its fragment view is
        // gone.
        if (mOtpDiloag != null && mOtpDiloag.isShowing())
            mOtpDiloag.dismiss();
        presenter.detach();
        super.onDestroyView();
    }

    /**
     * The false passed to loadVisitorPage marks a fresh load, unlike the true from onLoadMore, and
     * both text fields are trimmed first; offline, the swipe spinner is stopped because no load
     * will end it.
     */
    @Override
    public void onRefresh() {
        // When offline this stops the refresh indicator and shows a message, like the search button.
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            // User type 17 gets the search, date filter and paged list
            if (getHomeScreen().userInfo.getRoleId() == 17)
                presenter.loadVisitorPage(false, "" + edtSearch.getText().toString().trim(), "" + edtPurpose.getText().toString().trim(), selectDateRange);
            else presenter.loadVisitors();
        } else {
            swipeRefreshLayout.setRefreshing(false);
            MessageUtils.showMessage(rootView, R.string.internet);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: rootView before bindViews, the presenter before any load, views before
        // setAdapter wires listeners, and onRefresh last to fetch the first data.
        rootView = view;
        presenter = new VisitorListPresenter(this);
        bindViews();
        setAdapter();
        onRefresh();
    }

    public void setAdapter() {
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(llm);
        adapter = new VisitorAdapter(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Only role 17 gets the filter row, search button, calendar and load-more listener; for
        // other roles the filter row keeps its layout visibility.
        if (getHomeScreen().userInfo.getRoleId() == 17) {
            filterLayout.setVisibility(View.VISIBLE);
            ImageUtils.setTintedBackground(tvSearch, R.drawable.round_corner_rectangle, R.color.present);
            tvSearch.setOnClickListener(v -> {
                if (NetworkUtils.isNetworkAvailable(mContext)) {
                    presenter.loadVisitorPage(false, "" + edtSearch.getText().toString().trim(), "" + edtPurpose.getText().toString().trim(), selectDateRange);
                } else MessageUtils.showMessage(rootView, R.string.internet);
            });

            ivCalendar.setOnClickListener(view -> showDateFilterDialog());

            recyclerView.addOnScrollListener(new EndlessScrollListener(llm) {
                // The page numbers from the listener are not used; the true flag is what sets this
                // call apart from a fresh search, which uses the same filters.
                @Override
                public void onLoadMore(int currentPage, int totalItemsCount) {
                    if (NetworkUtils.isNetworkAvailable(mContext))
                        presenter.loadVisitorPage(true, "" + edtSearch.getText().toString().trim(), "" + edtPurpose.getText().toString().trim(), selectDateRange);
                    else
                        MessageUtils.showMessage(rootView, R.string.internet);
                }
            });
        }
    }

    @Override
    public void setNoRecordVisibility(int visible) {
        emptyView.setVisibility(visible);
    }

}
