/*
 * Shows the whole-year report taken from the parent AttendanceFragment as a pie chart with a
 * centre label and a list below it. onViewCreated gets the report, binds the views, then labels,
 * styles and fills the chart and attaches the list adapter, which reads its rows back through
 * getMonthlyEntries.
 */
package app.attendance;

import app.attendance2.MonthlyReportSource;
import app.fragment.BaseFragment;
import app.util.ChartStyler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.adapters.YearlyAttendanceAdapter3;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.Geolocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Yearly page. It reads the parent's yearly report, and records is that report's own entry list,
 * so clearing it in the parent empties this list too. The list adapter takes its rows from
 * getMonthlyEntries.
 */
public class YearlyAttendanceFragment extends BaseFragment implements MonthlyReportSource {
	private PieChart chart;
	private RecyclerView attendanceList;
	private YearlyAttendanceAdapter3 adapter;
	private Geolocation yearlyAttendance;
	private LinkedList<HashMap<String,String>> records;
	private View rootView;

	@Override
	public LinkedList<HashMap<String,String>> getMonthlyEntries() {
		return records;
	}

	public void updateCenterText() {
		// The label is the report's photoPath text, and chart styling is applied again on every
		// call.
		chart.setCenterText(yearlyAttendance.getPhotoPath());
		ChartStyler.stylePieChart(chart);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_yearly_attendanc, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cast needs this page to sit inside an AttendanceFragment. The chart values are read
		// once when the page is set up, while records stays the parent's live list.
		yearlyAttendance = ((AttendanceFragment) getParentFragment()).getYearlyReport();
		records = yearlyAttendance.getEntries();
		rootView = view;
		// setGUI has to come first because the three calls after it use chart and attendanceList.
		setGUI(rootView);
		updateCenterText();
		setupChart();
		setAdapter();
	}

	public void setAdapter() {
		// The adapter is given this fragment as its MonthlyReportSource, so it reads the rows from
		// records rather than from a copy.
		adapter = new YearlyAttendanceAdapter3(this);
		attendanceList.setLayoutManager(new LinearLayoutManager(mContext));
		attendanceList.setItemAnimator(new DefaultItemAnimator());
		attendanceList.setAdapter(adapter);
	}

	public void setGUI(View v) {
		chart = (PieChart) v.findViewById(R.id.chart);
		attendanceList = (RecyclerView) v.findViewById(R.id.attendanceList);
	}

	public void setupChart() {
		// The slice order matches the monthly page: accuracy, latitude, longitude and altitude
		// feed present, absent, leave and half leave, and the colour list below pairs with these
		// slices by position.
		ArrayList<PieEntry> entries = new ArrayList<>();
		entries.add(new PieEntry((float) yearlyAttendance.getAccuracy(), mContext.getString(R.string.present)));
		entries.add(new PieEntry((float) yearlyAttendance.getLatitude(), mContext.getString(R.string.absent)));
		entries.add(new PieEntry((float) yearlyAttendance.getLongitude(), mContext.getString(R.string.leave)));
		entries.add(new PieEntry((float) yearlyAttendance.altitude, mContext.getString(R.string.half_leave_full)));

		PieDataSet dataSet = new PieDataSet(entries, "");
		dataSet.setSliceSpace(0.0f);
		dataSet.setSelectionShift(0.0f);

		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(ContextCompat.getColor(mContext, R.color.present));
		colors.add(ContextCompat.getColor(mContext, R.color.absent));
		colors.add(ContextCompat.getColor(mContext, R.color.leave));
		colors.add(ContextCompat.getColor(mContext, R.color.half_leave));
		dataSet.setColors(colors);

		PieData data = new PieData(dataSet);
		data.setDrawValues(false);
		chart.setData(data);
		chart.getDescription().setText("");
		chart.invalidate();
	}
}
