/*
 * Hosts a three-tab pager of attendance pages and a date selector that drives them. The chosen
 * date lives in selectedDate, and the pager adapter copies it into each page's arguments. Because
 * the adapter reports every page as changed, notifyDataSetChanged rebuilds all pages with the new
 * date. Role id 100 reaches the picker through a calendar icon and every other role through an
 * options menu, while the activity's two floating buttons open an attendance-taking screen whose
 * successful return rebuilds the pages.
 */
package app.attendance3;

import app.fragment.BaseFragment;
import app.attendance.MonthlyAttendanceFragment;
import app.prefs.UserPreferences;
import app.util.UiUtils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.principal.takeactions.TakeAttendanceByPrincipal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AttendanceFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout dateLayout;
    private MyTextView dateLabel;
    private AttendancePagerAdapter pagerAdapter;

    /**
     * Sent to every page as the "date" argument; it stays empty until a date is picked, even
     * though the label already shows today's date.
     */
    private String selectedDate = "";
    private DatePickerDialog datePickerDialog;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_approvals, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setGUI(view);
    }

    /**
     * Builds a fresh page each time getItem runs, so a page's arguments reflect selectedDate at
     * the moment the page is built.
     */
    private class AttendancePagerAdapter extends FragmentStatePagerAdapter {
        public AttendancePagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            Bundle bundle=new Bundle();
            bundle.putString("date", selectedDate);
            if(position==0){
                fragment=new MonthlyAttendanceFragment();
                // Only the first page gets the "attendance" flag; the other pages receive just the
                // date.
                bundle.putBoolean("attendance", true);
            }else if (position == 1) {
                fragment = new SchoolAttendanceFragment();
            }else{
                fragment=new AttendanceFragment2();
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager discard and rebuild every page on
            // notifyDataSetChanged; without it, pages already built would keep the old date.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return ("MY ATTENDANCE");
                case 1:
                    return ("STAFFS");
                case 2:
                    return ("STUDENTS");
            }
            return super.getPageTitle(position);
        }
    }

    private void setGUI(View view) {
        dateLayout = (LinearLayout) view.findViewById(R.id.llDate);
        dateLayout.setVisibility(View.VISIBLE);
        dateLabel = (MyTextView) view.findViewById(R.id.tvDate);
        String Current_Date = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(System.currentTimeMillis());
        dateLabel.setText("Current date: "+Current_Date);

        TabLayout mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        mTabLayout.setBackgroundColor(Color.WHITE);
        int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        mTabLayout.setSelectedTabIndicatorColor(color);
        mTabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.indicate_bullet_inactive_clr), color);
        UiUtils.setElevation(mTabLayout, getHomeActivity().getResources().getDimensionPixelSize(R.dimen.size_3));

        ViewPager mViewPager = view.findViewById(R.id.mViewPager);
        mTabLayout.setupWithViewPager(mViewPager);
        pagerAdapter = new AttendancePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(pagerAdapter);

        // Both buttons belong to the host activity, so this fragment becomes their listener, and
        // onClick tells them apart by view id.
        getActivity().findViewById(R.id.fbFab1).setOnClickListener(this);
        getActivity().findViewById(R.id.fbFab2).setOnClickListener(this);

        ImageView ivDate = (ImageView)view.findViewById(R.id.ivDate);
        ivDate.setImageResource(R.drawable.calendar_icon);
        int role_id = UserPreferences.getInstance(getContext()).getRoleId();
        // Only role id 100 keeps the calendar icon; the other roles reach the picker through the
        // menu inflated in onCreateOptionsMenu.
        if(role_id!=100){ ivDate.setVisibility(View.GONE); }
        UiUtils.showWords(view);
        ivDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
    }

    public void showDatePicker() {
        // Dismissing any open dialog first keeps at most one picker on screen when the icon or
        // menu is tapped again.
        if(datePickerDialog!=null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        final Calendar cldr = Calendar.getInstance(Locale.ENGLISH);
        cldr.setTimeInMillis(System.currentTimeMillis());
        int year = cldr.get(Calendar.YEAR);
        int month = cldr.get(Calendar.MONTH);
        int day = cldr.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = new DatePickerDialog(mContext, (view, yearx, monthOfYear, dayOfMonth) -> {
            // The picker's month is zero-based. For example, month index 2 becomes 3 and is padded
            // to "03", and day 5 becomes "05", so selectedDate reads year-03-05 for the pages
            // while the label shows 05-03-year.
            monthOfYear+=1;
            String monthx = (monthOfYear > 9) ? monthOfYear + "": "0" + monthOfYear;
            String dayx = (dayOfMonth > 9) ? dayOfMonth + "": "0" + dayOfMonth;
            selectedDate = yearx + "-" + monthx + "-" + dayx;
            dateLabel.setText("Current date: "+dayx + "-" + monthx + "-" + yearx);
            dateLayout.setVisibility(View.VISIBLE);
            // Rebuilds every page so that each one is created with the new date.
            pagerAdapter.notifyDataSetChanged();
        }, year, month, day);
        datePickerDialog.show();
        // Earliest selectable date: January 1st of the previous year
        cldr.set(year-1, Calendar.JANUARY,1);
        // The year, month and day were already read from cldr, so reusing it for the lower bound
        // leaves the dialog's initial date unchanged.
        long d1 = cldr.getTimeInMillis();
        datePickerDialog.getDatePicker().setMinDate(d1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the one passed in onClick; cancelled results leave the pages as
        // they are.
        if(requestCode==100 && resultCode==Activity.RESULT_OK){
            // The pages are made again while the first one is current: made again under another,
            // the pager lays them out away from where it scrolls for their tabs, and they show blank.
            ViewPager pager = getView().findViewById(R.id.mViewPager);
            int page = pager.getCurrentItem();
            // Jumps without animation (false), and the saved index is restored the same way after
            // the rebuild.
            pager.setCurrentItem(0, false);
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(page, false);
        }
    }

    @Override
    public void onClick(View view) {
        getHomeActivity().closeFabMenu();
        // Closes the activity's floating menu first, then starts the screen with "type" 6 for the
        // first button and 4 for the other.
        startActivityForResult(new Intent(getHomeActivity(), TakeAttendanceByPrincipal.class).putExtra("type",view.getId()==R.id.fbFab1?6:4), 100);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        int role_id = UserPreferences.getInstance(getContext()).getRoleId();
        // For roles other than 100, any items already in the menu are cleared and replaced by
        // p_attendance.
        if(role_id!=100){
            menu.clear();
            inflater.inflate(R.menu.p_attendance, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, whatever its id, opens the date picker and reports the event as handled.
        showDatePicker();
        return true;
    }

}
