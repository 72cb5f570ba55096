/*
 * Shows one month of attendance as a calendar with coloured days and a four-slice pie chart,
 * moving month by month as the user pages the calendar. The month records come from the parent
 * AttendanceFragment's list, or, when an "attendance" argument is present and no list is held,
 * from this page's own ApiRequest call. setGUI runs once the records are in place and opens the
 * calendar at the current time. Each month change then calls showMonth, which finds the matching
 * record, draws its chart, marks its days and stores it as selectedMonth for day taps, where a
 * reason is shown in a tooltip.
 */
package app.attendance;

import app.fragment.BaseFragment;
import app.prefs.UserPreferences;
import app.util.ChartStyler;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.RobotoCalendarView;
import com.zennolix.models.Geolocation;
import com.zennolix.networkOperations.ApiRequest;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyAttendanceFragment extends BaseFragment
{
	private PieChart chart;
	private RobotoCalendarView calendarView;
	/**
	 * Both destroy callbacks set this and onViewCreated clears it; the request callback checks it
	 * so a late response does not touch a torn-down view.
	 */
	private boolean destroyed=false;
	/**
	 * Only one tooltip is kept; the previous one is dismissed before a new one is shown.
	 */
	SimpleTooltip tooltip;
	private ArrayList<Geolocation> monthlyAttendance;
	/**
	 * The record last matched by showMonth; while it is null, day taps find no entry.
	 */
	private Geolocation selectedMonth;

	private void showDefaultChart(){
		// Four zero slices keep the labels and colours of a real month, and a fifth slice of 100
		// fills the whole ring in its own colour, so a month without data still draws a full
		// circle.
		ArrayList<PieEntry> entries = new ArrayList<>();
		entries.add(new PieEntry(0,getString(R.string.present)));
		entries.add(new PieEntry(0,getString(R.string.absent)));
		entries.add(new PieEntry(0,getString(R.string.leave)));
		entries.add(new PieEntry(0, mContext.getString(R.string.half_leave_full)));
		entries.add(new PieEntry(100,"None"));

		PieDataSet dataSet = new PieDataSet(entries, "");
		dataSet.setSliceSpace(0.0f);
		dataSet.setSelectionShift(0.0f);

		// Colours pair with entries by position, so this list must stay in the same order as the
		// entries above.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		colors.add(ContextCompat.getColor(mContext, R.color.present));
		colors.add(ContextCompat.getColor(mContext, R.color.absent));
		colors.add(ContextCompat.getColor(mContext, R.color.leave));
		colors.add(ContextCompat.getColor(mContext, R.color.half_leave));
		colors.add(Color.parseColor("#32FFFFFF"));
		dataSet.setColors(colors);

		PieData data = new PieData(dataSet);
		data.setDrawValues(false);
		chart.setData(data);
		chart.getDescription().setText("");
		chart.invalidate();
	}

	private HashMap<String,String> findAttendanceForDate(Calendar calendar)
	{
		if(selectedMonth==null) return null;
		// The day is formatted as yyyy-MM-dd with an English locale and compared to
		// attendance_date ignoring case; the first match wins, and null means no month is selected
		// or that day has no entry.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		String date=dateFormat.format(calendar.getTime());

		for(HashMap<String,String> item : selectedMonth.getEntries())
			if(item.get("attendance_date").equalsIgnoreCase(date)) return item;
		return null;
	}

	private void loadAttendance(View view)
	{
		final ProgressBar  bar = (ProgressBar) view.findViewById(R.id.mLoadingBar);
		bar.setVisibility(View.VISIBLE);

		UserPreferences userInfo=getHomeActivity().userInfo;
		// A fresh list is made before the request, so the callback fills a list that no other
		// fragment holds.
		monthlyAttendance= new ArrayList<>();

		ApiRequest.getAttendance(getHomeActivity(), userInfo, 0, (success, response) -> {
			// The response is dropped if this fragment was destroyed or its view replaced since
			// the call, because bar and view belong to the old view.
			if(destroyed || getView()!=view) return;

			bar.setVisibility(View.GONE);
			if(success) {
				try {
					// Nothing is drawn unless both the request and the body's success flag report
					// success. A missing required key throws JSONException, which is only logged;
					// the months parsed so far stay in the list and setGUI is not called.
					JSONObject obj = new JSONObject((String)response);
					boolean success1 = obj.getBoolean("success");
					if (success1) {
						JSONObject res=obj.getJSONObject("result");
						JSONArray arr=res.getJSONArray("ATData");

						for (int i=0;i<arr.length();i++){
							JSONObject data=arr.getJSONObject(i);
							// Each month record keeps the month text in address, the year in
							// radius, a two-line label in photoPath, and the p_per, a_per, l_per
							// and hl_per values in accuracy, latitude, longitude and altitude;
							// optDouble gives NaN for an absent key.
							Geolocation record = new Geolocation();
							record.setAddress(data.getString("month"));
							record.setRadius(data.getInt("year"));
							record.setPhotoPath(data.getString("month") + "\n" + data.getString("year"));
							record.setAccuracy(data.optDouble("p_per"));
							record.setLatitude(data.optDouble("a_per"));
							record.setLongitude(data.optDouble("l_per"));
							record.altitude = data.optDouble("hl_per");

							// Each item of AT becomes a map with attendance_date, reason and
							// attendance_status keys, the keys that findAttendanceForDate,
							// markAttendanceDays and the tooltip read back.
							record.setEntries(new LinkedList<HashMap<String, String>>());
							JSONArray array = data.getJSONArray("AT");
							for (int j = 0; j < array.length(); j++) {
								JSONObject attendance = array.getJSONObject(j);
								HashMap<String, String> entry = new HashMap<>();
								entry.put("attendance_date", attendance.getString("date"));
								entry.put("reason", attendance.getString("reason"));
								entry.put("attendance_status", attendance.getString("status"));
								record.getEntries().add(entry);
							}
							monthlyAttendance.add(record);
						}
						setGUI(view);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void markAttendanceDays(Geolocation geolocation)
	{
		// Statuses are compared ignoring case and map P to present, A to absent, H to grey, PL to
		// preparatory leave, LH or HL to half leave, and any other value to leave; a date that
		// fails to parse skips only that entry.
		for(HashMap<String,String> entry : geolocation.getEntries()) {
			Calendar calendar=Calendar.getInstance(Locale.ENGLISH);
			try {
				SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				calendar.setTime(format.parse(entry.get("attendance_date")));
				if(entry.get("attendance_status").equalsIgnoreCase("P")) {
					calendarView.markDay(calendar,R.color.present);
				}
				else if(entry.get("attendance_status").equalsIgnoreCase("A")) {
					calendarView.markDay(calendar, R.color.absent);
				}
				else if(entry.get("attendance_status").equalsIgnoreCase("H")) {
					calendarView.markDay(calendar, R.color.gray_737373);
				}
				else if(entry.get("attendance_status").equalsIgnoreCase("PL")) {
					calendarView.markDay(calendar, R.color.preparatory_leave);
				}
				else if (entry.get("attendance_status").equalsIgnoreCase("LH") || entry.get("attendance_status").equalsIgnoreCase("HL")) {
					calendarView.markDay(calendar, R.color.half_leave);
				}
				else calendarView.markDay(calendar,R.color.leave);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	private void showMonthSummary(Geolocation record)
	{
		// The slice order present, absent, leave, half leave matches the colour list below and the
		// fields filled in loadAttendance, so accuracy drives the present slice and altitude the
		// half leave slice.
		ArrayList<PieEntry> entries = new ArrayList<>();
		entries.add(new PieEntry((float)record.getAccuracy(),getString(R.string.present)));
		entries.add(new PieEntry((float)record.getLatitude(),getString(R.string.absent)));
		entries.add(new PieEntry((float)record.getLongitude(),getString(R.string.leave)));
		entries.add(new PieEntry((float)record.altitude, mContext.getString(R.string.half_leave_full)));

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

	private void showMonth(Calendar calendar)
	{
		// The short English month name is matched against a record's address, so March finds a
		// record only if its month text equals "Mar" ignoring case and its radius equals the
		// calendar year.
		String month=calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
		String monthForSearch=calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH);
		int year=calendar.get(Calendar.YEAR);

		chart.setCenterText(""+month+"\n"+year);
		// The first matching record is drawn, its days are marked and it becomes selectedMonth.
		// With no match the placeholder chart is drawn and selectedMonth keeps whatever it held
		// before.
		for (Geolocation item : monthlyAttendance)
		{
			if(monthForSearch.equalsIgnoreCase(item.getAddress()) && item.getRadius()==year) {
				showMonthSummary(item);
				markAttendanceDays(item);
				selectedMonth=item;
				return;
			}
		}
		// No data for this month: show an empty placeholder chart
		showDefaultChart();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_monthly_attendanc,container,false);
	}

	@Override
	public void onDestroy() {
		destroyed=true;
		super.onDestroy();
	}

	@Override public void onDestroyView() {
		destroyed=true;
		super.onDestroyView();
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This is reset here because the same fragment instance can get a new view after
		// onDestroyView has set the flag.
		destroyed=false;
		// Without an "attendance" argument the parent's list is used, which needs the parent to be
		// an AttendanceFragment. With the argument, a load runs only when no list is held, and
		// setGUI then runs from the response.
		if (null == getArguments() || !getArguments().containsKey("attendance")) {
			monthlyAttendance = ((AttendanceFragment) getParentFragment()).getMonthReports();
		} else if (null == monthlyAttendance || monthlyAttendance.size() <= 0) {
			loadAttendance(view);
			return;
		}
		setGUI(view);
	}

	protected void setGUI(View view) {
		calendarView = (RobotoCalendarView) view.findViewById(R.id.calendar);
		// The calendar starts at the current time; the chart centre text set from that instant
		// below is written again by showMonth.
		Calendar chart_calendar=Calendar.getInstance(Locale.ENGLISH);
		chart_calendar.setTimeInMillis(System.currentTimeMillis());
		calendarView.setCalendar(chart_calendar);
		calendarView.setRobotoCalendarListener(new RobotoCalendarView.CalendarListener()
		{
			@Override
			public void onDaySelected(Calendar date)
			{
				HashMap<String,String> attendance=findAttendanceForDate(date);
				// A tooltip appears only for a day whose entry has a reason that is non-empty and
				// not the text "null", which is what org.json's getString returns for a JSON null.
				if(attendance!=null && !TextUtils.isEmpty(attendance.get("reason")) && !attendance.get("reason").equalsIgnoreCase("null"))
				{
					ImageView circle=calendarView.getDayCircleImage(date);

					if(tooltip!=null) tooltip.dismiss();

					SimpleTooltip.Builder builder = new SimpleTooltip.Builder(mContext);
					builder.anchorView(circle);
					builder.text((CharSequence) attendance.get("reason"));
					builder.animated(true);
					builder.textColor(-1);
					builder.gravity(Gravity.TOP);
					builder.animated(true);
					builder.transparentOverlay(true);
					tooltip= builder.build();
					tooltip.show();
				}
			}

			@Override
			public void onNextMonth(Calendar date) {
				// Both month directions refresh the calendar before showMonth marks the days of
				// the new month.
				calendarView.refresh();
				showMonth(date);
			}

			@Override
			public void onPreviousMonth(Calendar date) {
				calendarView.refresh();
				showMonth(date);
			}
		});

		chart = (PieChart) view.findViewById(R.id.chart);
		String month=chart_calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
		int year=chart_calendar.get(Calendar.YEAR);

		chart.setCenterText(""+month+"\n"+year);
		ChartStyler.stylePieChart(chart);
		showMonth(chart_calendar);
	}
}
