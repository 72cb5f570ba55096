/*
 * Fetches the session's fee summary from the server and shows it two ways: a list of months with
 * the collected and expected amounts, and a two-slice pie of collected against outstanding.
 * onViewCreated binds the views, relabels the columns of the shared attendance layout and starts
 * the first load. Pulling to refresh runs the same loadFees path. The loading flag lets only one
 * request run at a time. The callback refills feeList in place, because the adapter reads that
 * same list back through getFeeList, and then rebuilds the chart.
 */
package app.core.admin.fee;

import app.fee.FeeView;
import app.fragment.BaseFragment;
import app.util.ChartStyler;
import app.util.MessageUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.adapters.FeeStructureAdapter2;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school's fee collection for the session (menu 7 for staff and the CEO): a pie of collected
 * against outstanding, and per month the collected and the expected amount.
 */
public class SchoolFeeFragment extends BaseFragment implements FeeView {
    /**
     * Kept so the network callback has a View to anchor its Snackbars to.
     */
    private View rootView;
    private PieChart chart;
    private LinearLayout emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private FeeStructureAdapter2 adapter;
    /**
     * Set to true when a request starts and back to false in its callback; while true, further
     * refresh gestures only stop the spinner.
     */
    private boolean loading = false;
    /**
     * Only ever cleared and refilled, never replaced, because FeeStructureAdapter2 reads this
     * exact instance through getFeeList.
     */
    private ArrayList<HashMap<String, String>> feeList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the attendance screen's layout; onViewCreated renames its headers and hides the
        // columns fees do not use.
        return inflater.inflate(R.layout.fragment_school_attendance, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        chart = view.findViewById(R.id.chart);
        emptyView = view.findViewById(R.id.llEmptyView);
        ((MyTextView) view.findViewById(R.id.tvNoRecord)).setText(R.string.fee_record_not_found);
        ((MyTextView) view.findViewById(R.id.tvMonth)).setText(R.string.month);
        ((MyTextView) view.findViewById(R.id.tvPresent)).setText("Collected");
        ((MyTextView) view.findViewById(R.id.tvLeave)).setText("Expected");
        // Fee rows carry only month, collected and expected, so the two extra attendance columns
        // are hidden and three remain.
        view.findViewById(R.id.tvAbsent).setVisibility(View.GONE);
        view.findViewById(R.id.tvHLeave).setVisibility(View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.attendanceList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter gets the fragment as its FeeView and pulls the rows from getFeeList on each
        // notify.
        adapter = new FeeStructureAdapter2(this);
        recyclerView.setAdapter(adapter);
        swipeRefresh = view.findViewById(R.id.swiperefersh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFees();
            }
        });
        loadFees();
    }

    @Override
    public ArrayList<HashMap<String, String>> getFeeList() {
        // Returns the live list rather than a copy, so the adapter sees the refilled rows after
        // notifyDataSetChanged.
        return feeList;
    }

    /**
     * Replaces the rows and the chart with result.fee_lists of v1/fees.json; offline, or while a
     * load runs, it only stops the spinner.
     */
    private void loadFees() {
        // The swipe gesture has already turned the spinner on, so it must be turned off here even
        // though nothing is requested.
        if (loading) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            swipeRefresh.setRefreshing(false);
            MessageUtils.showSnackbar(rootView, R.string.internet);
            return;
        }
        loading = true;
        swipeRefresh.setRefreshing(true);
        ApiRequest.getSchoolFee(getHomeActivity(), getHomeActivity().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object object) {
                // Once the fragment is detached, its views must not be touched, so the callback
                // stops here.
                if (getActivity() == null) return;
                if (success) {
                    try {
                        JSONObject json = new JSONObject((String) object);
                        if (json.getBoolean("success")) {
                            json = json.getJSONObject("result");
                            // Rows are cleared only after the server reports success, so a failure
                            // message leaves the previous rows on screen.
                            feeList.clear();
                            JSONArray rows = json.getJSONArray("fee_lists");
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("month", row.getString("month"));
                                map.put("amount", row.getString("amount"));
                                map.put("expected_amount", row.getString("expected_amount"));
                                feeList.add(map);
                            }
                            adapter.notifyDataSetChanged();
                            // The outstanding slice is total_expected minus total_collected; with
                            // an expected 50000 and a collected 35000 the slices are 35000 and
                            // 15000.
                            double collected = json.getDouble("total_collected");
                            ArrayList<PieEntry> entries = new ArrayList<>();
                            entries.add(new PieEntry((float) collected, "Collected"));
                            entries.add(new PieEntry((float) (json.getDouble("total_expected") - collected), "Outstanding"));
                            ChartStyler.stylePieChart(chart);
                            // org.json's optString yields an empty string when "session" is
                            // absent, so the centre text is simply blank.
                            chart.setCenterText(json.optString("session"));
                            ChartStyler.setPieData(chart, entries);
                        } else {
                            MessageUtils.showSnackbar(rootView, json.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showSnackbar(rootView, R.string.internet_error);
                    }
                }
                // Runs after every outcome: success, a failure message, a JSON error or a failed
                // request. The empty view appears whenever no rows are left.
                loading = false;
                swipeRefresh.setRefreshing(false);
                emptyView.setVisibility(feeList.size() < 1 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
