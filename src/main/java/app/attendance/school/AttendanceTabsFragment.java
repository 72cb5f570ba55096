/*
 * Shows a two-tab pager whose first tab is the month-wise StaffStudentFragment and whose second is
 * the date-wise AttendanceFragment. onViewCreated calls setGUI, which styles the tab bar, links it
 * to the ViewPager and then gives the pager an adapter built on the child fragment manager, so the
 * page fragments are nested under this one.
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

import app.attendance3.AttendanceFragment;
import app.fragment.BaseFragment;
import app.util.UiUtils;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.cmmpsDujana.R;

public class AttendanceTabsFragment extends BaseFragment {

    private void setGUI(final View view){
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.setTabTextColors(ContextCompat.getColor(getContext(), R.color.light_gray), Color.WHITE);
        final int elevation = getHomeActivity().getResources().getDimensionPixelSize(R.dimen.size_3);
        UiUtils.setElevation(tabLayout, elevation);

        ViewPager viewPager = view.findViewById(R.id.mViewPager);

        tabLayout.setupWithViewPager(viewPager);

        // The child fragment manager ties the page fragments' lifecycle to this fragment; the tab
        // titles come from the adapter's getPageTitle once it is set on the linked pager.
        viewPager.setAdapter(new MonthDatePagerAdapter(getChildFragmentManager()));

    }

    private class MonthDatePagerAdapter extends FragmentStatePagerAdapter {
        public MonthDatePagerAdapter(final FragmentManager aChildFragmentManager) {
            super(aChildFragmentManager);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(final int i) {
            // Position 0 gives the month-wise page; any other position, which given getCount can
            // only be 1, gives the date-wise page.
            if (i == 0) {
                return new StaffStudentFragment();

            } else {
                return new AttendanceFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
                case 0:
                    return "MONTH-WISE";
                case 1:
                    return "DATE-WISE";
                default:
                    return super.getPageTitle(position);

            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater aInflater, @Nullable final ViewGroup aContainer, @Nullable final Bundle aSavedInstanceState) {
        // Reuses the fragment_approvals layout, which must provide the tabLayout and mViewPager
        // ids that setGUI looks up.
        return aInflater.inflate(R.layout.fragment_approvals, aContainer, false);
    }

    @Override
    public void onViewCreated(final View aView, @Nullable final Bundle aSavedInstanceState) {
        super.onViewCreated(aView, aSavedInstanceState);

        setGUI(aView);
    }
}
