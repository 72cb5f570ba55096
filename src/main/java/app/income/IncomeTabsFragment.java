/*
 * Hosts the two income listings in a swipeable pager with tabs. Page 0 creates an
 * IncomeListFragment with type 1, titled MONTH-WISE, and page 1 creates one with type 2, titled
 * DATE-WISE. The pages live in the child fragment manager, so they belong to this fragment.
 */
package app.income;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragment.BaseFragment;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.cmmpsDujana.R;

public class IncomeTabsFragment extends BaseFragment {
    private TabPagerAdapter pagerAdapter;

    private void setGUI(View view) {
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        ViewPager mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
        tabLayout.setupWithViewPager(mViewPager);
        // The child manager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_approvals,container ,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setGUI(view);
    }

    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            Fragment fragment = new IncomeListFragment();
            // The type argument is read in IncomeListFragment.onViewCreated, where it selects
            // month or date filtering.
            bundle.putInt("type",position == 0?1:2);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed on a data-set change, so
            // pages are rebuilt instead of reused.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0?"MONTH-WISE":"DATE-WISE";
        }
    }
}
