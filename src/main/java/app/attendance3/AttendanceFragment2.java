/*
 * Shows one attendance summary as a donut pie chart above a list of attendance records, with
 * pull-to-refresh. The fragment acts as the AttendanceListView for an AttendanceCountPresenter2 it
 * creates in onViewCreated. It hands out its records list and summary map by reference, and offers
 * callbacks that restyle and refill the chart, refresh the list, toggle the empty view and record
 * the loading flag. onViewCreated must bind the views (setGUI) before it wires the refresh
 * listener, builds the adapter and starts the first load through onSwipeRefresh. The records list
 * survives recreation through the saved-instance bundle.
 */
package app.attendance3;

import app.fragment.BaseFragment;
import app.util.ChartStyler;
import app.util.MessageUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.YearlyAttendanceAdapter2;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.principal.impli.AttendanceCountPresenter2;
import com.zennolix.principal.impli.AttendanceListView;

import java.util.ArrayList;
import java.util.HashMap;

public class AttendanceFragment2 extends BaseFragment implements AttendanceListView {
    /**
     * Holds count strings under total_p_count, total_a_count, total_l_count and total_hl_count,
     * and is handed out live by getTotalCounts. All four percent methods and the chart labels read
     * these keys, so each must hold an integer string before setDateLabel runs, or
     * Integer.parseInt throws.
     */
    HashMap<String, String> summary = new HashMap<>();
    private MyTextView noRecordText;
    private RecyclerView recyclerView;
    private YearlyAttendanceAdapter2 adapter;
    private PieChart pieChart;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Returned live by getAttendanceList and saved in onSaveInstanceState. onViewCreated may
     * replace it with the restored list, so a holder of the old reference would no longer see the
     * fragment's list.
     */
    private ArrayList<HashMap<String, String>> records = new ArrayList<>();
    private View rootView;
    private LinearLayout emptyLayout;
    /**
     * Set only through setLoading. While it is true, onSwipeRefresh starts no fetch and just stops
     * the spinner.
     */
    private boolean loading = false;
    /**
     * Created in onViewCreated before the first onSwipeRefresh, which calls it. It is detached in
     * both onDestroyView and onDestroy.
     */
    private AttendanceCountPresenter2 presenter;

    /**
     * The share is computed in float, so a small category keeps its true size. A zero
     * total yields 0 rather than dividing by zero.
     */
    private float absentPercent() {
        int p = Integer.parseInt(summary.get("total_p_count"));
        int a = Integer.parseInt(summary.get("total_a_count"));
        int l = Integer.parseInt(summary.get("total_l_count"));
        int hl = Integer.parseInt(summary.get("total_hl_count"));
        // Example: with p=18, a=1, l=1 and hl=0, sum is 20 and the absent share is 100*1/20 = 5.0.
        int sum = p + a + l + hl;
        if (sum == 0) {
            return 0f;
        }
        return (((100f * a)) / sum);
    }

    /**
     * Same parsing and zero guard as absentPercent, with the half-leave count as numerator. When
     * sum > 0, the four shares add up to 100 apart from float rounding.
     */
    private float halfLeavePercent() {
        int p = Integer.parseInt(summary.get("total_p_count"));
        int a = Integer.parseInt(summary.get("total_a_count"));
        int l = Integer.parseInt(summary.get("total_l_count"));
        int hl = Integer.parseInt(summary.get("total_hl_count"));
        int sum = p + a + l + hl;
        if (sum == 0) {
            return 0f;
        }
        return (((100f * hl)) / sum);
    }

    /**
     * Leave share of the same four-way total; for p=18, a=1, l=1, hl=0 it gives 5.0.
     */
    private float leavePercent() {
        int p = Integer.parseInt(summary.get("total_p_count"));
        int a = Integer.parseInt(summary.get("total_a_count"));
        int l = Integer.parseInt(summary.get("total_l_count"));
        int hl = Integer.parseInt(summary.get("total_hl_count"));
        int sum = p + a + l + hl;
        if (sum == 0) {
            return 0f;
        }
        return (((100f * l)) / sum);
    }

    /**
     * Present share; for p=18, a=1, l=1, hl=0 it gives 100*18/20 = 90.0.
     */
    private float presentPercent() {
        int p = Integer.parseInt(summary.get("total_p_count"));
        int a = Integer.parseInt(summary.get("total_a_count"));
        int l = Integer.parseInt(summary.get("total_l_count"));
        int hl = Integer.parseInt(summary.get("total_hl_count"));
        int sum = p + a + l + hl;
        if (sum == 0) {
            return 0f;
        }
        return (((100f * p)) / sum);
    }

    @Override
    public ArrayList<HashMap<String, String>> getAttendanceList() {
        return records;
    }

    @Override
    public void clearData() {
        records.clear();
    }

    @Override
    public void setDateLabel(String dateLabel) {
        pieChart.setCenterText(dateLabel);
        ArrayList<PieEntry> entries1 = new ArrayList<>();
        entries1.add(new PieEntry(presentPercent(), summary.get("total_p_count") + " " + mContext.getString(R.string.present)));
        entries1.add(new PieEntry(absentPercent(), summary.get("total_a_count") + " " + mContext.getString(R.string.absent)));
        entries1.add(new PieEntry(leavePercent(), summary.get("total_l_count") + " " + mContext.getString(R.string.leave)));
        entries1.add(new PieEntry(halfLeavePercent(), summary.get("total_hl_count") + " " + mContext.getString(R.string.half_leave_full)));
        PieDataSet dataSet1 = new PieDataSet(entries1, "");
        dataSet1.setSliceSpace(0f);
        dataSet1.setSelectionShift(0f);
        ArrayList<Integer> colors = new ArrayList<>();
        // Colours are applied by index, so this order must match the entry order above: present,
        // absent, leave, half leave.
        colors.add(Integer.valueOf(ContextCompat.getColor(mContext, R.color.present)));
        colors.add(Integer.valueOf(ContextCompat.getColor(mContext, R.color.absent)));
        colors.add(Integer.valueOf(ContextCompat.getColor(mContext, R.color.leave)));
        colors.add(Integer.valueOf(ContextCompat.getColor(mContext, R.color.half_leave)));
        dataSet1.setColors(colors);
        PieData data = new PieData(dataSet1);
        // Slice values stay undrawn. stylePieChart also turns entry labels off, so the counts
        // appear only through the legend.
        data.setDrawValues(false);
        pieChart.setData(data);
        pieChart.getDescription().setText("");
        pieChart.invalidate();
    }

    @Override
    public HomeScreen getHomeScreen() {
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // HomeScreen.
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
    public void onDataLoaded() {
        ChartStyler.stylePieChart(pieChart);
    }

    @Override
    public String getAttendanceDate() {
        // Requires the fragment to have been created with an arguments bundle; a null bundle makes
        // this throw NullPointerException.
        return getArguments().getString("date");
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_school_attendance, container, false);
    }

    @Override
    public void onDestroy() {
        // Detach runs again here after onDestroyView has already called it when the view was torn
        // down.
        presenter.detach();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An ArrayList of HashMaps of strings is Serializable, so the whole list fits in the
        // bundle; onViewCreated reads it back under the same key.
        outState.putSerializable("attendance_list", records);
    }

    /**
     * Three cases. While loading, the spinner is simply stopped. When online, a fetch is requested
     * and the spinner is left running. When offline, the spinner stops, the internet message
     * shows, and the empty layout appears only if no records are held.
     */
    public void onSwipeRefresh() {
        if (!loading) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                presenter.fetchAttendanceCount();
                return;
            }
            swipeRefresh.setRefreshing(false);
            MessageUtils.showMessage(rootView, R.string.internet);
            // With records already shown, the offline case keeps them visible instead of covering
            // them with the empty layout.
            if (records.size() < 1) {
                setNoRecordVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        presenter = new AttendanceCountPresenter2(this);
        if (savedInstanceState != null) {
            // Unchecked cast; it replaces the fresh empty list with the one saved under
            // "attendance_list".
            records = (ArrayList) savedInstanceState.getSerializable("attendance_list");
        }
        // Must come first: the listener, the adapter and onSwipeRefresh all use the views it looks
        // up.
        setGUI(view);
        setPullToRefreshListener();
        setAdapter();
        // The first load goes through the same guard as a pull, so it obeys the loading flag and
        // network check.
        onSwipeRefresh();
    }

    public void setAdapter() {
        // The adapter receives the fragment rather than the list.
        adapter = new YearlyAttendanceAdapter2(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public void setGUI(View view) {
        pieChart = (PieChart) view.findViewById(R.id.chart);
        recyclerView = (RecyclerView) view.findViewById(R.id.attendanceList);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
        noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.attendence_record_not_found);
        emptyLayout = (LinearLayout) view.findViewById(R.id.llEmptyView);
        TextView tvDate = (MyTextView) view.findViewById(R.id.tvMonth);
        MyTextView tvPresent = (MyTextView) view.findViewById(R.id.tvPresent);
        MyTextView tvAbsent = (MyTextView) view.findViewById(R.id.tvAbsent);
        MyTextView tvLeave = (MyTextView) view.findViewById(R.id.tvLeave);
        MyTextView tvHalfLeave = (MyTextView) view.findViewById(R.id.tvHLeave);
        ((LinearLayout.LayoutParams) tvDate.getLayoutParams()).weight = 0.8f;
        tvDate.setText("");
        // Column headings for present, absent, leave and half leave, in the same order as the
        // chart slices.
        tvPresent.setText("P");
        tvAbsent.setText("A");
        tvLeave.setText("L");
        tvHalfLeave.setText("HL");
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyLayout.setVisibility(visibility);
    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Routes pulls to onSwipeRefresh, so manual and initial loads share one code path.
                AttendanceFragment2.this.onSwipeRefresh();
            }
        });
    }

    @Override
    public HashMap<String, String> getTotalCounts() {
        return summary;
    }

    @Override
    public int getAttendanceType() {
        // Always 0 for this fragment.
        return 0;
    }
}
