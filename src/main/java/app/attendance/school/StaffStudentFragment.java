/*
 * Shows an inner tab bar of students and staff, each page a SchoolAttendanceFragment for a
 * different attendance type. setGUI styles the bar white with the primary color for the selected
 * tab, links it to the ViewPager and sets an adapter on the child fragment manager, so each page
 * runs its own loader. AttendanceTabsFragment uses it as its month-wise page.
 */
package app.attendance.school;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragment.BaseFragment;
import app.util.UiUtils;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.cmmpsDujana.R;

public class StaffStudentFragment extends BaseFragment {

    private void setGUI(final View view){
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setBackgroundColor(Color.WHITE);
        final int selectedColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        tabLayout.setSelectedTabIndicatorColor(selectedColor);
        // Unselected tabs use the inactive bullet color and the selected tab the primary color,
        // matching the indicator.
        tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.indicate_bullet_inactive_clr), selectedColor);
        final int elevation = getHomeActivity().getResources().getDimensionPixelSize(R.dimen.size_3);
        UiUtils.setElevation(tabLayout, elevation);

        ViewPager viewPager = view.findViewById(R.id.mViewPager);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new StaffStudentPagerAdapter(getChildFragmentManager()));
    }

    private class StaffStudentPagerAdapter extends FragmentStatePagerAdapter{

        public StaffStudentPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(final int position) {
            // Position 0, titled STUDENTS, loads type 6 and position 1, titled STAFFS, loads type
            // 4; the number goes unchanged to the attendance request as its type.
            return SchoolAttendanceFragment.newInstance(position == 0 ? 6 : 4);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
                case 0:
                    return "STUDENTS";
                case 1:
                    return "STAFFS";
                default:
                    return super.getPageTitle(position);

            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Same layout as the outer tab fragment, so setGUI finds its own tabLayout and mViewPager
        // inside this nested view.
        return inflater.inflate(R.layout.fragment_approvals, container, false);

    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setGUI(view);
    }

}
