/*
 * Shows one attendance type as a pie chart of monthly averages above a list of months, and reloads
 * it on pull to refresh. onViewCreated reads the type from arguments or saved state, binds the
 * views, installs the refresh listener and adapter, then starts a load. AttendanceLoader calls
 * back through the AttendanceView methods to fill attendanceRecords and redraw. The record list is
 * shared by the loader, the adapter and the averaging methods, and it is saved across recreation
 * together with the type.
 */
package app.attendance.school;

import android.os.Bundle;
import android.text.TextUtils;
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

import app.fragment.BaseFragment;
import app.util.ChartStyler;
import app.util.MessageUtils;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.YearlyAttendanceAdapter3;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SchoolAttendanceFragment extends BaseFragment implements AttendanceView {

    private final static String ATTENDANCE_LIST = "attendance_list";
    private View rootView;
    private PieChart pieChart;
    private RecyclerView recyclerView;
    private MyTextView noRecordText;
    private LinearLayout emptyView;
    private YearlyAttendanceAdapter3 adapter;
    /**
     * Each map holds the month, present, absent, leave and half_leave strings the loader puts in;
     * replaced by the restored list when saved state exists.
     */
    private ArrayList<HashMap<String,String>> attendanceRecords = new ArrayList<>();
    private SwipeRefreshLayout swipeRefresh;
    private String centerText;
    private final static String ATTENDANCE_TYPE = "type";
    private int attendanceType;
    /**
     * True while a request is in flight; onSwipeRefresh uses it to drop extra pulls.
     */
    private boolean loading = false;
    private AttendanceLoader loader;

    /**
     * Mean of the absent strings over all months, for the chart; for example absent values 10 and
     * 20 give 15. A value that is not a number throws NumberFormatException.
     */
    private float averageAbsent(){
        float sum = 0;
        for (HashMap<String,String> record:attendanceRecords) {
            sum+=Float.parseFloat(record.get("absent"));
        }
        return sum/attendanceRecords.size();
    }

    private float averageHalfLeave(){
        float sum = 0;
        for (HashMap<String,String> record:attendanceRecords) {

            // Half leave may be an empty string when the reply lacked it, so empty counts as zero
            // instead of being parsed.
            if (TextUtils.isEmpty(record.get("half_leave"))){
                sum+=0;
            } else
                sum+=Float.parseFloat(record.get("half_leave"));
        }
        return sum/attendanceRecords.size();
    }
    
    private float averageLeave(){
        float sum = 0;
        for (HashMap<String,String> record:attendanceRecords) {
            sum+=Float.parseFloat(record.get("leave"));
        }
        return sum/attendanceRecords.size();
    }

    private float averagePresent(){
        float sum = 0;
        for (HashMap<String,String> record:attendanceRecords) {
            sum+=Float.parseFloat(record.get("present"));
        }
        return sum/attendanceRecords.size();
    }
    
    /**
     * Passes the type through arguments so a fragment recreated by the system still knows which
     * attendance to load.
     */
    public static SchoolAttendanceFragment newInstance(int type) {
        SchoolAttendanceFragment fragment = new SchoolAttendanceFragment();
        Bundle args = new Bundle();
        args.putInt(ATTENDANCE_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setCenterText(final String aText) {
        this.centerText = aText;
    }

    @Override
    public ArrayList<HashMap<String, String>> getRecords() {
        return this.attendanceRecords;
    }

    @Override
    public void clearData() {
        this.attendanceRecords.clear();
    }

    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return this.rootView;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return this.swipeRefresh;
    }

    @Override
    public void updateCenterText() {
        pieChart.setCenterText(centerText);
        ChartStyler.stylePieChart(pieChart);
    }

    @Override
    public void notityChangedAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_attendance, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ATTENDANCE_TYPE, this.attendanceType);
        // Saving the list lets onViewCreated restore the records instead of starting from an empty
        // list.
        outState.putSerializable(ATTENDANCE_LIST, this.attendanceRecords);
    }

    /**
     * Entry point for both the first load and every pull. If a load is running, the pull's spinner
     * is just stopped; without network a message is shown and, when nothing is loaded yet, the
     * empty view.
     */
    public void onSwipeRefresh(){
        if (loading) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(mContext)){
            this.loader.loadAttendance(this.attendanceType);
        } else {
            swipeRefresh.setRefreshing(false);
            MessageUtils.showMessage(rootView, R.string.internet);
            if (attendanceRecords.size()<1){
                setNoRecordVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        this.loader = new AttendanceLoader(this);

        if (savedInstanceState!=null) {
            this.attendanceType = savedInstanceState.getInt(ATTENDANCE_TYPE);
            // Replaces the field's initial empty list, so the loader and the averages then work on
            // the restored one.
            this.attendanceRecords = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable(ATTENDANCE_LIST);
        }else {
            this.attendanceType = getArguments().getInt(ATTENDANCE_TYPE);
        }
        // setGUI must run first because the listener, the adapter and the refresh below use the
        // views it looks up; the loader created above must exist before onSwipeRefresh.
        setGUI(view);
        setPullToRefreshListener();
        setAdapter();
        // A load starts on every view creation, even after a restore, so saved records are
        // refreshed when the network is available.
        onSwipeRefresh();
    }

    public void setAdapter(){
        adapter = new YearlyAttendanceAdapter3(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public void setGUI(View view){
        pieChart = (PieChart)view.findViewById(R.id.chart);
        recyclerView = (RecyclerView)view.findViewById(R.id.attendanceList);
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swiperefersh);
        noRecordText = (MyTextView)view.findViewById(R.id.tvNoRecord);
        noRecordText.setText(R.string.attendence_record_not_found);
        emptyView = (LinearLayout)view.findViewById(R.id.llEmptyView);
    }

    @Override
    public void setLoading(final boolean loading) {
        this.loading = loading;
    }

    @Override
    public void setNoRecordVisibility(final int visible) {
        this.emptyView.setVisibility(visible);
    }

    public void setPullToRefreshListener(){
        swipeRefresh.setOnRefreshListener(() -> onSwipeRefresh());
    }

    @Override
    public void updateChart() {
        // Slices are added in the order present, absent, leave, half leave, and the color list
        // below follows the same order, so the two lists must stay aligned.
        ArrayList<PieEntry> entries = new ArrayList<>();
        entries.add(new PieEntry(averagePresent(),mContext.getString(R.string.present)));
        entries.add(new PieEntry(averageAbsent(), mContext.getString(R.string.absent)));
        entries.add(new PieEntry(averageLeave(), mContext.getString(R.string.leave)));
        entries.add(new PieEntry(averageHalfLeave(), mContext.getString(R.string.half_leave_full)));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(0f);
        dataSet.setSelectionShift(0f);

        ArrayList<Integer> colors = new ArrayList<Integer>() ;
        colors.add(ContextCompat.getColor(mContext,R.color.present));
        colors.add(ContextCompat.getColor(mContext,R.color.absent));
        colors.add(ContextCompat.getColor(mContext,R.color.leave));
        colors.add(ContextCompat.getColor(mContext,R.color.half_leave));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        // Slice values are hidden and the description cleared; invalidate redraws the chart with
        // the new data.
        data.setDrawValues(false);
        pieChart.setData(data);
        pieChart.getDescription().setText("");
        pieChart.invalidate();
    }

}
