/*
 * Shows one income listing, either month-wise (type 1) or date-wise (type 2), with a filter label
 * that opens a month bottom sheet or a date picker. onViewCreated reads the type argument, binds
 * the views, builds the adapter and starts a load. Pull-to-refresh and filter changes also go
 * through onSwipeRefresh, which hands the current month index or date to IncomePresenter. The
 * presenter fills incomeList in place, calls back to redraw the adapter and chart, and toggles the
 * loading flag. A filter change made while a load is running sets reloadPending, so
 * setLoading(false) starts the next request.
 */
package app.income;

import app.util.ChartStyler;
import app.util.MessageUtils;
import app.fragment.BaseFragment;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.YearlyAttendanceAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class IncomeListFragment extends BaseFragment implements IncomeView {
    private RecyclerView attendanceList;
    private LinearLayout emptyView;
    private YearlyAttendanceAdapter adapter;
    private View rootView;
    private MyTextView noRecordText, filterText;
    private PieChart chart;
    private SwipeRefreshLayout swipeRefresh;
    private IncomePresenter presenter;
    /**
     * True between the presenter's setLoading(true) and setLoading(false); while it is set,
     * onSwipeRefresh starts no new request.
     */
    private boolean loading = false;
    /** Set when the filter changes while a request is in flight; reloads once it finishes. */
    private boolean reloadPending = false;
    private String session;
    private BottomSheetDialog bottomSheet;
    /**
     * Rows shared with the presenter, which appends to this same instance; each map holds month,
     * amount, income_head and color strings. The list is saved in onSaveInstanceState and restored
     * in onViewCreated.
     */
    private ArrayList<HashMap<String, String>> incomeList = new ArrayList<>();
    /**
     * 1 for month-wise, 2 for date-wise, overwritten from the "type" argument in onViewCreated; it
     * picks both the filter UI and the value sent with each request.
     */
    private int type = 1;
    /**
     * Date filter in yyyy-MM-dd form, starting at today; the fixed locale keeps the format
     * independent of device settings.
     */
    private String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(System.currentTimeMillis());
    /**
     * Selected row of months_array, starting at 0; it is sent as a decimal string when type is 1.
     */
    private int monthIndex = 0;

    private void showMonthSheet() {
        // Returning early means repeated taps never stack a second sheet.
        if (bottomSheet != null && bottomSheet.isShowing()) return;
        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = (ListView) view.findViewById(R.id.mBottomList);
        // Declared final so the item listener can read the chosen label.
        final String months[] = getResources().getStringArray(R.array.months_array);
        listView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.bottomsheet_list_row, months));
        ((MyTextView) view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bottomSheet != null && bottomSheet.isShowing())
                    bottomSheet.dismiss();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (bottomSheet != null && bottomSheet.isShowing())
                    bottomSheet.dismiss();
                // Offline, the selection is dropped, and the previous filter, month index and rows
                // stay as they were.
                if (!NetworkUtils.isNetworkAvailable(mContext))
                    MessageUtils.showToast(mContext, R.string.internet);
                else if (i != monthIndex) {
                    // Choosing the month that is already selected does nothing. Otherwise the old
                    // rows are cleared at once, so stale figures never show under the new label.
                    incomeList.clear();
                    adapter.notifyDataSetChanged();
                    filterText.setText(months[i]);
                    monthIndex = i;
                    // While a request is running, onSwipeRefresh would only stop the spinner, so
                    // the reload is deferred until setLoading(false).
                    if (loading) reloadPending = true;
                    else onSwipeRefresh();
                }
            }
        });
        // A new dialog is built on each open; the field lets the listeners dismiss it and lets the
        // guard at the top detect it.
        bottomSheet = new BottomSheetDialog(mContext);
        bottomSheet.setContentView(view);
        bottomSheet.show();
    }

    DatePickerDialog datePicker;

    public void showDatePicker() {
        // The picker opens on today, and this same calendar is later moved back to give the lower
        // bound.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        datePicker = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so a picked month index 2 becomes 3 and is
                // padded to "03". Day 5 becomes "05", giving the date year-03-05 and the label
                // 05-03-year.
                month++;
                final String _month = month > 9 ? month + "" : "0" + month;
                final String _day = dayOfMonth > 9 ? dayOfMonth + "" : "0" + dayOfMonth;
                date = year + "-" + _month + "-" + _day;
                filterText.setText("Current date: " + _day + "-" + _month + "-" + year);
                incomeList.clear();
                adapter.notifyDataSetChanged();
                // Uses the same deferral as the month sheet when a load is in flight.
                if (loading) reloadPending = true;
                else onSwipeRefresh();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        datePicker.show();
        // earliest selectable date is January 1st of the previous year
        calendar.set(calendar.get(Calendar.YEAR) - 1, 0, 1);
        datePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
    }

    @Override
    public void setSession(String session) {
        this.session = session;
    }

    @Override
    public ArrayList<HashMap<String, String>> getIncomeList() {
        return incomeList;
    }

    @Override
    public void clearData() {
        incomeList.clear();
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
    public void updateChart() {
        // The session text from the last successful response becomes the chart's centre label;
        // styling and data come from ChartStyler using the current rows.
        chart.setCenterText(session);
        ChartStyler.stylePieChart(chart);
        ChartStyler.setRowPieData(chart, incomeList);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_attendance,container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the rows lets them survive recreation; ArrayList and HashMap are Serializable, so
        // the list fits in the Bundle.
        outState.putSerializable("income_list", incomeList);
    }

    /**
     * Single entry point for every load. Offline, it stops the spinner, shows a message and
     * reveals the empty view only when no rows are held. While loading, it only stops the spinner
     * started by the pull gesture, so duplicate requests are not sent.
     */
    public void onSwipeRefresh(){
        if(!loading){
            // type 1 filters by month index, otherwise by the selected date
            if(NetworkUtils.isNetworkAvailable(mContext)) presenter.loadIncome(type,type == 1?monthIndex + "":date);
            else{
                swipeRefresh.setRefreshing(false);
                MessageUtils.showSnackbar(rootView, R.string.internet);
                if(incomeList.size() < 1) setNoRecordVisibility(View.VISIBLE);
            }
        }else swipeRefresh.setRefreshing(false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Requires a "type" argument, as supplied by IncomeTabsFragment; getArguments() must not
        // be null here.
        type = getArguments().getInt("type");
        presenter = new IncomePresenter(this);
        // Restored rows replace the field before setAdapter runs; a fresh load still follows.
        if(savedInstanceState != null)
            incomeList = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable("income_list");
        setGUI(view);
        setPullToRefreshListener();
        setAdapter();
        // Views, the refresh listener and the adapter must exist before the first load, because
        // loadIncome touches the spinner at once and its callback touches the adapter.
        onSwipeRefresh();
    }

    public void setAdapter() {
        adapter = new YearlyAttendanceAdapter(IncomeListFragment.this);
        attendanceList.setLayoutManager(new LinearLayoutManager(mContext));
        attendanceList.setItemAnimator(new DefaultItemAnimator());
        attendanceList.setAdapter(adapter);
    }

    @Override
    public void setLoading(boolean loading) {
        // Called by the presenter around each request. When a request finishes, a pending filter
        // change is replayed once. The flag is cleared before the call, so the new request's own
        // completion does not loop.
        this.loading = loading;
        if (!loading && reloadPending) {
            reloadPending = false;
            onSwipeRefresh();
        }
    }

    /**
     * Reuses the attendance layout. The absent and half-leave columns and flChart are hidden, and
     * the remaining headers are relabelled for income head, amount, and month or date.
     */
    public void setGUI(View view) {
        chart = (PieChart) view.findViewById(R.id.chart);
        attendanceList = (RecyclerView) view.findViewById(R.id.attendanceList);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.income_record_not_found);
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        filterText = (MyTextView) view.findViewById(R.id.tvFilter);
        filterText.setVisibility(View.VISIBLE);
        view.findViewById(R.id.flChart).setVisibility(View.GONE);
        MyTextView mTvMonth = (MyTextView) view.findViewById(R.id.tvMonth);
        MyTextView mTvPresent = (MyTextView) view.findViewById(R.id.tvPresent);
        view.findViewById(R.id.tvAbsent).setVisibility(View.GONE);
        MyTextView mTvLeave = (MyTextView) view.findViewById(R.id.tvLeave);
        view.findViewById(R.id.tvHLeave).setVisibility(View.GONE);
        mTvMonth.setText(R.string.income_head);
        mTvPresent.setText(R.string.amount);
        int titleRes;
        if(type == 1){
            titleRes = R.string.month;
            filterText.setText("All");
        } else{
            titleRes = R.string.date;
            emptyView.setBackgroundColor(Color.TRANSPARENT);
            // Date mode shows a calendar icon at the end of the filter label and starts the label
            // at today's yyyy-MM-dd.
            filterText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.calendar_icon, 0);
            filterText.setText(date);
        }
        mTvLeave.setText(titleRes);
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Disabling the label for 150 ms ignores a quick second tap while the sheet or
                // picker opens.
                view.setClickable(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setClickable(true);
                    }
                },150);
                if(type == 1) showMonthSheet();
                else showDatePicker();
            }
        });
    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        // Shows or hides the empty-state block; the presenter sets it from the row count after
        // each response.
        emptyView.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        // The pull gesture goes through the same loading and network guards as the filters.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }
}
