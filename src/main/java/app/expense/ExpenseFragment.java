/*
 * Loads the school's expenses one page at a time into expenseList and shows them both as rows and
 * as a pie with one slice per row. Every first-page load goes through onSwipeRefresh, whether it
 * comes from the first view, a pull to refresh, a picked date or "All". The scroll listener calls
 * loadExpenses(true) for later pages. Four fields are shared between these paths: loading,
 * totalPage, date and lastCreated. A first page replaces the rows, and a load-more appends to
 * them, sending the previous page's last created_date as the cursor. Rows are stored under the
 * income keys so the adapter can read them through getIncomeList.
 */
package app.expense;

import app.fragment.BaseFragment;
import app.income.IncomeView;
import app.util.ChartStyler;
import app.util.EndlessScrollListener;
import app.util.MessageUtils;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.YearlyAttendanceAdapter4;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school's expenses (menu 6): a pie of the loaded rows and a list of expense head, amount and
 * date, 30 rows a page, optionally for one date. Rows use the income row keys (income_head,
 * amount, month, color), so the screen is an IncomeView for its row adapter.
 */
public class ExpenseFragment extends BaseFragment implements IncomeView {
    private RecyclerView expenseListView;
    private LinearLayout emptyView;
    private YearlyAttendanceAdapter4 adapter;
    private View rootView;
    private MyTextView filterText;
    private PieChart chart;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True from the moment a request starts until its callback ends; both onSwipeRefresh and the
     * scroll listener check it, which keeps requests from overlapping.
     */
    private boolean loading = false;
    /**
     * Set from each successful response and shown as the pie's centre text by updateChart.
     */
    private String session;
    /**
     * The no_of_pages value from the latest successful response; load-more is tried only while it
     * is above 1.
     */
    private int totalPage = 0;
    /**
     * Kept as one instance that is cleared and refilled, because the adapter reads it through
     * getIncomeList.
     */
    private ArrayList<HashMap<String, String>> expenseList = new ArrayList<>();
    /**
     * created_date of the last loaded row, sent as last_sync_date on a load-more.
     */
    private String lastCreated = "";
    /**
     * yyyy-MM-dd, or empty for every date.
     */
    private String date = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_attendance, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // setGUI must run first, because it assigns swipeRefresh and emptyView, which
        // onSwipeRefresh uses straight away.
        setGUI(view);
        onSwipeRefresh();
    }

    private void setGUI(View view) {
        chart = view.findViewById(R.id.chart);
        expenseListView = view.findViewById(R.id.attendanceList);
        swipeRefresh = view.findViewById(R.id.swiperefersh);
        emptyView = view.findViewById(R.id.llEmptyView);
        ((MyTextView) view.findViewById(R.id.tvNoRecord)).setText(R.string.no_expenses);
        filterText = view.findViewById(R.id.tvFilter);
        filterText.setVisibility(View.VISIBLE);
        // Puts the calendar icon on the right side of the filter label.
        filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_icon, 0);
        filterText.setText("All");
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        ((MyTextView) view.findViewById(R.id.tvMonth)).setText("Expense head");
        ((MyTextView) view.findViewById(R.id.tvPresent)).setText(R.string.amount);
        ((MyTextView) view.findViewById(R.id.tvLeave)).setText(R.string.date);
        // Only three columns are used (head, amount and date), so the two extra attendance columns
        // are hidden.
        view.findViewById(R.id.tvAbsent).setVisibility(View.GONE);
        view.findViewById(R.id.tvHLeave).setVisibility(View.GONE);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        expenseListView.setLayoutManager(layoutManager);
        // The adapter takes the fragment as an IncomeView and reads the expense rows under the
        // income keys.
        adapter = new YearlyAttendanceAdapter4(this);
        expenseListView.setAdapter(adapter);
        expenseListView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // A next page is fetched only when the server reported more than one page, no
                // request is running and the device is online.
                if (totalPage > 1 && !loading && NetworkUtils.isNetworkAvailable(mContext)) loadExpenses(true);
            }
        });
    }

    /**
     * Picking a date shows only that date's expenses; "All" drops the filter. Either reloads from
     * the first page.
     */
    private void showDatePicker() {
        // The picker opens on today's date.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        DatePickerDialog picker = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so March arrives as 2 and is written as 03;
                // the day is also padded to two digits, as the yyyy-MM-dd filter needs.
                date = String.format(Locale.ENGLISH, "%d-%02d-%02d", year, month + 1, dayOfMonth);
                filterText.setText(date);
                onSwipeRefresh();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        // The neutral button clears the date filter instead of picking a date.
        picker.setButton(DialogInterface.BUTTON_NEUTRAL, "All", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                date = "";
                filterText.setText("All");
                onSwipeRefresh();
            }
        });
        picker.show();
    }

    /**
     * Reloads the first page unless a load is running; offline it only stops the spinner.
     */
    public void onSwipeRefresh() {
        // A pull gesture may already have turned the spinner on, so it is switched off when a load
        // is already running.
        if (loading) {
            swipeRefresh.setRefreshing(false);
        } else if (NetworkUtils.isNetworkAvailable(mContext)) {
            loadExpenses(false);
        } else {
            swipeRefresh.setRefreshing(false);
            MessageUtils.showSnackbar(rootView, R.string.internet);
            // Offline, rows already listed stay visible; the empty view appears only when there
            // are none.
            if (expenseList.size() < 1) setNoRecordVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads a page of result.lists; a first page replaces the rows, a load-more appends to them.
     */
    private void loadExpenses(final boolean loadMore) {
        // Set before the request, so a scroll or pull during the request does not start a second
        // one.
        loading = true;
        // A load-more shows no top spinner; only a first-page load does.
        if (!loadMore) swipeRefresh.setRefreshing(true);
        // The date filter is sent on every load. The created_date cursor goes only with a
        // load-more; a first page sends an empty one.
        ApiRequest.getSchoolExpense(getHomeScreen(), getHomeScreen().userInfo, date, loadMore ? lastCreated : "", new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object object) {
                if (getActivity() == null) return;
                if (success) {
                    try {
                        JSONObject json = new JSONObject((String) object);
                        if (json.getBoolean("success")) {
                            json = json.getJSONObject("result");
                            session = json.optString("session");
                            totalPage = json.getInt("no_of_pages");
                            // The old rows are dropped only after a successful first page, just
                            // before the new rows are added, so a failed refresh keeps them.
                            if (!loadMore) clearData();
                            JSONArray rows = json.getJSONArray("lists");
                            // Each row gets a random opaque colour, stored as the decimal string
                            // of its ARGB int. The list and the pie both use it, and the colours
                            // change on every load.
                            Random rand = new Random();
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("income_head", row.getString("expense_head"));
                                map.put("amount", row.getString("amount"));
                                // The expense date is stored under the "month" key, because the
                                // adapter shows that key in the third column.
                                map.put("month", row.getString("expense_date"));
                                map.put("color", String.valueOf(Color.argb(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256))));
                                expenseList.add(map);
                                // After the loop this holds the created_date of the page's last
                                // row; an empty page leaves the previous cursor in place.
                                lastCreated = row.getString("created_date");
                            }
                            // The adapter is notified and the chart redrawn only after the whole
                            // page has been added, since both read expenseList.
                            notityChangedAdapter();
                            updateChart();
                        } else {
                            MessageUtils.showSnackbar(rootView, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showSnackbar(rootView, R.string.internet_error);
                    }
                }
                // This reset runs for every outcome, so the spinner and the loading flag never
                // stay on once the callback has got this far.
                swipeRefresh.setRefreshing(false);
                loading = false;
                setNoRecordVisibility(expenseList.size() < 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setSession(String session) {
        // This only stores the value; the chart shows it on the next updateChart call.
        this.session = session;
    }

    @Override
    public ArrayList<HashMap<String, String>> getIncomeList() {
        return expenseList;
    }

    @Override
    public void clearData() {
        // Does not notify the adapter; the caller notifies it once the new rows are in.
        expenseList.clear();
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
        return swipeRefresh;
    }

    /**
     * One slice per loaded row, in the row's indicator colour, with the session in the centre.
     */
    @Override
    public void updateChart() {
        // The session from the latest response is set as the centre text, then the chart is styled
        // and filled from expenseList.
        chart.setCenterText(session);
        ChartStyler.stylePieChart(chart);
        ChartStyler.setRowPieData(chart, expenseList);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public void onDataLoaded() {
    }
}
