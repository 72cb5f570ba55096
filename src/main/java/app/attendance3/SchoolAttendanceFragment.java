/*
 * Shows one date's staff attendance list together with a pie chart of present, absent, leave and
 * half-leave totals, and acts as the view that an AttendanceCountPresenter works against.
 * onViewCreated restores the saved list, binds the views, wires pull-to-refresh, attaches the
 * adapter and then starts the first load, so the views exist before any load begins. The date, a
 * fixed type, the row list and the summaryData totals map are exposed through the interface
 * methods. setDateLabel redraws the chart from that map, and the loading flag keeps a refresh from
 * starting while another one runs.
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.YearlyAttendanceAdapter2;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.principal.impli.AttendanceCountPresenter;
import com.zennolix.principal.impli.AttendanceListView;

import java.util.ArrayList;
import java.util.HashMap;

public class SchoolAttendanceFragment extends BaseFragment implements AttendanceListView{
    /**
     * Handed out through getAttendanceList and kept across recreation by onSaveInstanceState; it
     * is emptied only by clearData.
     */
    private ArrayList<HashMap<String, String>> attendanceList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private MyTextView noRecordText;
    private YearlyAttendanceAdapter2 adapter;
    private AttendanceCountPresenter presenter;
    private LinearLayout emptyView;
    private PieChart pieChart;
    private View rootView;

    /**
     * True while a load is running, as set through setLoading; onSwipeRefresh refuses to start
     * another load while it is true.
     */
    private boolean loading = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_attendance, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView=view;
        // Created before onSwipeRefresh runs, because the first refresh calls
        // presenter.loadAttendanceCount.
        presenter = new AttendanceCountPresenter(this);

        if (savedInstanceState != null)
            attendanceList = (ArrayList<HashMap<String,String>>) savedInstanceState.getSerializable("attendance_list");
        setGUI(view);
        setPullToRefreshListener();
        setAdapter();
        // Starts the first load straight away, without waiting for a pull gesture.
        onSwipeRefresh();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("attendance_list", attendanceList);
    }

    public void setAdapter() {
        // The adapter receives the fragment itself rather than a list.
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
        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);

        MyTextView tvMonth = (MyTextView) view.findViewById(R.id.tvMonth);
        MyTextView tvPresent = (MyTextView) view.findViewById(R.id.tvPresent);
        MyTextView tvAbsent = (MyTextView) view.findViewById(R.id.tvAbsent);
        MyTextView tvLeave = (MyTextView) view.findViewById(R.id.tvLeave);
        MyTextView tvHLeave = (MyTextView) view.findViewById(R.id.tvHLeave);

        // The shared row header is relabeled for staff rows, and the half-leave column is removed
        // with GONE so it takes no space.
        tvMonth.setText("Name");
        tvPresent.setText("Mobile");
        tvAbsent.setText("Status");
        tvLeave.setText("Time");
        tvHLeave.setVisibility(View.GONE);

        // The four remaining headers split their weighted space 0.9 : 1.1 : 1.25 : 1.25, a total
        // of 4.5, so Name gets a fifth and Status and Time each get about 28%.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tvMonth.getLayoutParams();
        param.weight = 0.9f;
        param = (LinearLayout.LayoutParams) tvPresent.getLayoutParams();
        param.weight = 1.1f;
        param = (LinearLayout.LayoutParams) tvAbsent.getLayoutParams();
        param.weight = 1.25f;
        param = (LinearLayout.LayoutParams) tvLeave.getLayoutParams();
        param.weight = 1.25f;
    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefresh();
            }
        });
    }

    public void onSwipeRefresh() {
        // A pull during a running load only hides the spinner, so two loads never overlap through
        // this path.
        if (loading) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(mContext))
            presenter.loadAttendanceCount();
        else {
            swipeRefresh.setRefreshing(false);
            MessageUtils.showMessage(rootView, R.string.internet);
            if (attendanceList.size() < 1)
                setNoRecordVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getAttendanceDate() {
        // Reads the "date" argument set by the hosting pager; it is empty until a date is picked
        // there.
        return getArguments().getString("date");
    }

    @Override
    public int getAttendanceType() {
        return 2;
    }

    /**
     * Totals map handed out by getTotalCounts. setDateLabel and the four percent helpers need
     * integer strings under total_p_count, total_a_count, total_l_count and total_hl_count,
     * otherwise Integer.parseInt throws.
     */
    HashMap<String, String> summaryData = new HashMap<>();
    /**
     * Each percent helper sums all four counts and divides one of them by that sum. For example,
     * 30 present, 5 absent, 3 leave and 2 half leave give a total of 40, so present is 75, absent
     * 12.5, leave 7.5 and half leave 5, adding to 100.
     */
    private float getPresentPercent() {
        int total_p_count = Integer.parseInt(summaryData.get("total_p_count"));
        int total_a_count = Integer.parseInt(summaryData.get("total_a_count"));
        int total_l_count = Integer.parseInt(summaryData.get("total_l_count"));
        int total_hl_count = Integer.parseInt(summaryData.get("total_hl_count"));
        int total = total_p_count + total_a_count + total_l_count + total_hl_count;
        // An all-zero total returns 0 instead of the NaN that 0 * 100f / 0 would give.
        if (total == 0)
            return 0;
        return (total_p_count * 100f) / total;
    }

    private float getAbsentPercent() {
        int total_p_count = Integer.parseInt(summaryData.get("total_p_count"));
        int total_a_count = Integer.parseInt(summaryData.get("total_a_count"));
        int total_l_count = Integer.parseInt(summaryData.get("total_l_count"));
        int total_hl_count = Integer.parseInt(summaryData.get("total_hl_count"));
        int total = total_p_count + total_a_count + total_l_count + total_hl_count;
        if (total == 0)
            return 0;
        return (total_a_count * 100f) / total;
    }

    private float getLeavePercent() {
        int total_p_count = Integer.parseInt(summaryData.get("total_p_count"));
        int total_a_count = Integer.parseInt(summaryData.get("total_a_count"));
        int total_l_count = Integer.parseInt(summaryData.get("total_l_count"));
        int total_hl_count = Integer.parseInt(summaryData.get("total_hl_count"));
        int total = total_p_count + total_a_count + total_l_count + total_hl_count;
        if (total == 0)
            return 0;
        return (total_l_count * 100f) / total;
    }

    private float getHalfLeavePercent() {
        int total_p_count = Integer.parseInt(summaryData.get("total_p_count"));
        int total_a_count = Integer.parseInt(summaryData.get("total_a_count"));
        int total_l_count = Integer.parseInt(summaryData.get("total_l_count"));
        int total_hl_count = Integer.parseInt(summaryData.get("total_hl_count"));
        int total = total_p_count + total_a_count + total_l_count + total_hl_count;
        if (total == 0)
            return 0;
        return (total_hl_count * 100f) / total;
    }

    @Override
    public void setDateLabel(String text) {
        pieChart.setCenterText(text);

        ArrayList<PieEntry> presentraw = new ArrayList<>();
        // The slice order present, absent, leave, half leave must match the colour list below,
        // since colours are applied by index; each label is the raw count followed by the
        // localized word.
        presentraw.add(new PieEntry(getPresentPercent(), summaryData.get("total_p_count")+" "+mContext.getString(R.string.present)));
        presentraw.add(new PieEntry(getAbsentPercent(), summaryData.get("total_a_count")+" "+mContext.getString(R.string.absent)));
        presentraw.add(new PieEntry(getLeavePercent(), summaryData.get("total_l_count")+" "+mContext.getString(R.string.leave)));
        presentraw.add(new PieEntry(getHalfLeavePercent(), summaryData.get("total_hl_count")+" "+mContext.getString(R.string.half_leave_full)));
        PieDataSet presentDataSet = new PieDataSet(presentraw, "");
        // Zero slice gap and zero selection shift keep the slices flush and stop a tapped slice
        // from sliding out.
        presentDataSet.setSliceSpace(0f);
        presentDataSet.setSelectionShift(0f);

        ArrayList<Integer> presentColors = new ArrayList<>();
        presentColors.add(ContextCompat.getColor(mContext, R.color.present));
        presentColors.add(ContextCompat.getColor(mContext, R.color.absent));
        presentColors.add(ContextCompat.getColor(mContext, R.color.leave));
        presentColors.add(ContextCompat.getColor(mContext, R.color.half_leave));
        presentDataSet.setColors(presentColors);

        PieData presentData = new PieData(presentDataSet);
        // Slice values are not drawn, so only the count labels appear.
        presentData.setDrawValues(false);
        pieChart.setData(presentData);
        // Empty description text keeps the chart's default description from showing.
        pieChart.getDescription().setText("");
        pieChart.invalidate();
    }

    @Override
    public void setLoading(boolean isLoading) {
        loading = isLoading;
    }

    @Override
    public void setNoRecordVisibility(int status) {
        emptyView.setVisibility(status);
    }

    @Override
    public ArrayList<HashMap<String, String>> getAttendanceList() {
        return attendanceList; }

    @Override
    public void clearData() {
        attendanceList.clear();
    }

    @Override
    public void onDataLoaded() {
        // Only styling happens here; the chart data is set in setDateLabel and the list is redrawn
        // in notityChangedAdapter.
        ChartStyler.stylePieChart(pieChart);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public HashMap<String, String> getTotalCounts() {
        return summaryData;
    }

    @Override
    public HomeScreen getHomeScreen() {
        // The host activity must be a HomeScreen, or the cast throws ClassCastException.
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
    public void onDestroyView() {
        // Detached here, before the views are released, and again in onDestroy, so detachView can
        // run twice for the same presenter.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }
}
