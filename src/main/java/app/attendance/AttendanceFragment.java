/*
 * Hosts a two-page attendance screen: a monthly page and a yearly page in a ViewPager with two
 * indicator bullets, plus a swipe-to-refresh layout, a progress bar and an empty view. It
 * implements AttendanceView so that AttendancePresenter, created in onViewCreated, can read the
 * selected year, drive the loader and fill the month list and yearly report that this fragment
 * owns. When a refresh completes, onRefreshComplete builds the pager the first time and rebuilds
 * its pages afterwards; those pages read the same objects back from this fragment. Depending on
 * the user's role id and attendance type, onViewCreated either wires a floating button for taking
 * attendance or shows a time slot picker that refreshes on each pick.
 */
package app.attendance;

import app.attendance2.AttendancePresenter;
import app.attendance2.AttendanceView;
import app.fragment.BaseFragment;
import app.prefs.UserPreferences;
import app.util.MessageUtils;
import app.util.SimplePageChangeListener;
import app.util.UiUtils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.taking_attendace.TakeAttendanceByTeacher;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.TimeSlotCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Geolocation;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

public class AttendanceFragment extends BaseFragment implements AttendanceView
{
	private ViewPager pager;
	private LinearLayout bulletsLayout;
	private ImageView bulletOne, bulletTwo;

	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgressBar progressBar;
	private LinearLayout emptyView;
	private View rootView;
	private MyTextView noRecordText;
	private MyTextView timeSlotText;
	/**
	 * Kept from onCreateView so that showTimeSlotPicker can inflate the bottom sheet later.
	 */
	private LayoutInflater inflater;
	/**
	 * Stays null until showMonthDetails first finds data; onRefreshComplete uses that null to
	 * choose between building the pager and refreshing it.
	 */
	private AttendancePagerAdapter pagerAdapter;
	private BottomSheetDialog bottomSheet;
	/**
	 * Assigned only in the attendance type 2 branch of onViewCreated, and only that branch makes
	 * the time slot row clickable.
	 */
	private TimeSlotCache timeSlotManager;
	private AttendancePresenter presenter;

	/**
	 * Both containers are created once per fragment instance and handed out by reference through
	 * getMonthReports and getYearlyReport. They outlive a destroyed view, which lets onViewCreated
	 * reuse data already loaded.
	 */
	private ArrayList<Geolocation> attendanceMonths=new ArrayList<>();
	private Geolocation yearlyAttendance= new Geolocation();

	@Override
	public void showMonthDetails()
	{
		// The pager is built only when both the month list and the yearly entries hold data;
		// otherwise this call changes nothing.
		if(!attendanceMonths.isEmpty() && !yearlyAttendance.getEntries().isEmpty())
		{
			bulletsLayout.setVisibility(View.VISIBLE);
			// Each call makes a new adapter on the child fragment manager, so the pages are nested
			// inside this fragment.
			pagerAdapter = new AttendancePagerAdapter(getChildFragmentManager());
			pager.setAdapter(pagerAdapter);
			highlightBullet(0);
			// After 100 ms the adapter is told its data changed; because getItemPosition returns
			// POSITION_NONE, both pages are discarded and created again through getItem.
			pager.postDelayed(new Runnable() {
				@Override
				public void run() {
					pagerAdapter.notifyDataSetChanged();
				}
			},100);
		}
	}

	private void showSelectedTimeSlot()
	{
		timeSlotText.setText(timeSlotManager.getCurrentTimeSlot().slotName);
	}

	public void showTimeSlotPicker()
	{
		// The call does nothing while a sheet is already showing, so repeated taps do not stack
		// dialogs.
		if(bottomSheet !=null && bottomSheet.isShowing()) return;

		View view=inflater.inflate(R.layout.bottomsheet_listview_layout,null);

		ListView list=(ListView) view.findViewById(R.id.mBottomList);

		ArrayAdapter adapter=new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, timeSlotManager.getTimeSlots());

		list.setAdapter(adapter);
		MyTextView cancel=(MyTextView) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(bottomSheet !=null && bottomSheet.isShowing())
				{
					bottomSheet.dismiss();
				}
			}
		});

		// A pick closes the sheet, moves the cache to that index, updates the label and refreshes;
		// the list position equals the cache index because the adapter shows getTimeSlots in
		// order.
		list.setOnItemClickListener((adapterView,view1,position,l) -> {
			if(bottomSheet !=null && bottomSheet.isShowing())
				bottomSheet.dismiss();

			timeSlotManager.setIndex(position);
			showSelectedTimeSlot();
			onSwipeRefresh();
		});
		bottomSheet=new BottomSheetDialog(mContext);
		bottomSheet.setContentView(view);
		bottomSheet.show();
	}

	public void setupAddAttendanceButton()
	{
		// Only the first floating button is used here; the second one is hidden.
		getHomeActivity().findViewById(R.id.fbFab2).setVisibility(View.GONE);
		View fab1=getHomeActivity().findViewById(R.id.fbFab1);
		fab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getHomeActivity().collapseFab();
				startActivity(new Intent(mContext, TakeAttendanceByTeacher.class));
			}
		});
	}

	@Override
	public Geolocation getYearlyReport() {
		return yearlyAttendance;
	}

	@Override
	public ArrayList<Geolocation> getMonthReports() {
		return attendanceMonths;
	}

	@Override
	public void hideLoader() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * The lists are emptied in place, so child pages that hold these same objects see them emptied
	 * as well.
	 */
	public void clearData() {
		attendanceMonths.clear();
		yearlyAttendance.getEntries().clear();
	}

	@Override public void showLoader() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override public  HomeScreen getHomeScreen() {
		return (HomeScreen) getActivity();
	}

	@Override
	public View getRootView() {
		return rootView;
	}

	@Override
	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return swipeRefreshLayout;
	}

	/**
	 * The first completion goes through showMonthDetails, which creates the adapter only if data
	 * arrived; if none did, pagerAdapter stays null and the next completion tries again.
	 */
	@Override
	public void onRefreshComplete() {
		if(pagerAdapter==null) {
			showMonthDetails();
		} else {
			pagerAdapter.notifyDataSetChanged();
		}
	}

	public void highlightBullet(int selectedPage)
	{
		// Both bullets are first reset to the inactive tint and then the selected one is tinted;
		// any position other than 0 or 1 leaves both inactive.
		Drawable inactiveBullet = UiUtils.getTintedDrawableFromColorRes(mContext,R.drawable.circle,R.color.indicate_bullet_inactive_clr);
		bulletOne.setImageDrawable(inactiveBullet);
		bulletTwo.setImageDrawable(inactiveBullet);

		Drawable activeBullet = UiUtils.getTintedDrawableFromColorRes(mContext,R.drawable.circle,R.color.orange);
		switch(selectedPage)
		{
			case 0: bulletOne.setImageDrawable(activeBullet);break;
			case 1: bulletTwo.setImageDrawable(activeBullet);break;
		}
	}
	@Override
	public int getSelectedYear() {
		// The slot id of the current time slot is what is reported as the selected year.
		return timeSlotManager.getCurrentTimeSlot().slotId;
	}
	/**
	 * Always has two pages: position 0 is a new monthly page and any other position a new yearly
	 * page, each marked setRetainInstance(true).
	 */
	private class AttendancePagerAdapter extends FragmentStatePagerAdapter
	{
		public AttendancePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		// Forces the pages to be recreated on every notifyDataSetChanged
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment;
			if(position==0) {
				fragment=new MonthlyAttendanceFragment();
			} else {
				fragment=new YearlyAttendanceFragment();
			}
			fragment.setRetainInstance(true);
			return fragment;
		}
	}

	/**
	 * A refresh runs for every returning result, whatever the request or result code.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onSwipeRefresh();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater=inflater;
		return inflater.inflate(R.layout.fragment_attendanc,container,false);

	}

	@Override
	public void onDestroy() {
		// The presenter is detached both here and in onDestroyView.
		presenter.detach();
		super.onDestroy();
	}

	@Override public void onDestroyView() {
		presenter.detach();
		super.onDestroyView();
	}

	public void onSwipeRefresh() {
		// A visible progress bar means a load is already running, so the swipe spinner is stopped
		// and no second refresh starts.
		if(progressBar.getVisibility()==View.VISIBLE) {
			swipeRefreshLayout.setRefreshing(false);
			return;
		}
		// With no network the spinner is cleared and a message is shown on the root view, and the
		// presenter is not called.
		if (NetworkUtils.isNetworkAvailable(mContext)) {
			swipeRefreshLayout.setRefreshing(true);
			presenter.refresh();
		} else {
			swipeRefreshLayout.setRefreshing(false);
			MessageUtils.showMessage(rootView, R.string.internet);
		}
	}

	@Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		rootView = view;
		presenter = new AttendancePresenter(this);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefersh);
		noRecordText = (MyTextView) view.findViewById(R.id.tvNoRecord);
		noRecordText.setText(R.string.attendence_record_not_found);
		timeSlotText = (MyTextView) view.findViewById(R.id.tvTimeSlot);
		emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
		pager=(ViewPager)view.findViewById(R.id.pager);
		progressBar=(ProgressBar)view.findViewById(R.id.progress);
		bulletsLayout=(LinearLayout)view.findViewById(R.id.bulletsLay);
		bulletOne=(ImageView)view.findViewById(R.id.bullet1);
		bulletTwo=(ImageView)view.findViewById(R.id.bullet2);

		// Role id 4 gets the add-attendance button and never the time slot row. Other users see
		// the time slot row only when their attendance type is 2.
		UserPreferences userInfo = getHomeActivity().userInfo;
		if (userInfo.getRoleId() == 4) {
			setupAddAttendanceButton();
		}

		else if(userInfo.getAttendanceType()==2)
		{
			timeSlotManager=TimeSlotCache.getInstance(userInfo.getTimeSlots());
			FrameLayout fl=(FrameLayout)view.findViewById(R.id.flTimeSlots);
			fl.setVisibility(View.VISIBLE);
			// With no slots the row shows fixed text and gets no click listener, so the picker
			// cannot open on an empty list.
			if(timeSlotManager.getTimeSlotCount()==0) {
				timeSlotText.setText("No class periods");
			} else {
				showSelectedTimeSlot();
				fl.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTimeSlotPicker();
					}
				});
			}
		}
		pager.addOnPageChangeListener(new SimplePageChangeListener()
		{
			@Override
			public void onPageSelected(int position) {
				highlightBullet(position);
			}
		});
		// Data kept from an earlier view of this fragment instance is shown at once. Otherwise the
		// presenter loads it, or, with no network, the empty view and a message appear.
		if(!attendanceMonths.isEmpty() && !yearlyAttendance.getEntries().isEmpty())
		{
			setNoRecordVisibility(View.GONE);
			showMonthDetails();
		}
		else if (NetworkUtils.isNetworkAvailable(mContext)) {
			presenter.refresh();
		} else {
			setNoRecordVisibility(View.VISIBLE);
			MessageUtils.showMessage(rootView, R.string.internet);
		}
		// The swipe listener goes through onSwipeRefresh so that the loader and network checks
		// apply to every pull.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onSwipeRefresh();
			}
		});
	}

	@Override
	public void setNoRecordVisibility(int visibility) {
		// The pager takes the opposite of the requested empty-view visibility: VISIBLE hides the
		// pager with GONE, while GONE or INVISIBLE shows it.
		pager.setVisibility(visibility==View.VISIBLE?View.GONE: View.VISIBLE);
		emptyView.setVisibility(visibility);
	}
}
