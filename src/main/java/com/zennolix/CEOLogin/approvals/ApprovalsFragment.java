/*
 * Shows approval lists as swipeable tabs in a pager, with the set and order of tabs chosen from
 * the signed-in user's role id. setGUI sets up the tab strip and pager once the view exists. The
 * inner adapter then builds a new list fragment for each page. The adapter's page count, page
 * fragments and page titles each test the role id on their own, so all three must keep the same
 * positions. Role 100 gets four pages; every other role gets five, with a leaves page added in
 * front.
 */
package com.zennolix.CEOLogin.approvals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.fragment.BaseFragment;
import app.util.UiUtils;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.cmmpsDujana.R;

public class ApprovalsFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_approvals, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setGUI(view);
    }

    private void setGUI(View view) {
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // Role 100 gets fixed tabs, while the five-tab layout of other roles uses a scrolling
        // strip.
        tabLayout.setTabMode(getHomeActivity().userInfo.getRoleId() == 100 ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        UiUtils.setElevation(tabLayout, getHomeActivity().getResources().getDimensionPixelSize(R.dimen.size_4));
        ViewPager mViewpager = (ViewPager) view.findViewById(R.id.mViewPager);
        // The tabs are linked to the pager before it has an adapter, and their labels come from
        // getPageTitle below.
        tabLayout.setupWithViewPager(mViewpager);
        // A limit of 4 on each side covers every page of a four- or five-page set, so once built,
        // no page is torn down when the user switches tabs.
        mViewpager.setOffscreenPageLimit(4);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        mViewpager.setAdapter(new ApprovalsPagerAdapter(getChildFragmentManager()));
    }

    /**
     * Creates a fresh fragment per position; the page order here must match getPageTitle exactly,
     * or tabs will show the wrong labels.
     */
    private class ApprovalsPagerAdapter extends FragmentStatePagerAdapter {
        public ApprovalsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // This count sets how many positions getItem and getPageTitle are asked for, so it
            // must match their branches.
            return getHomeActivity().userInfo.getRoleId() == 100 ? 4 : 5;
        }

        @Override
        public Fragment getItem(int position) {
            // User type 100 has no student leaves tab
            if(getHomeActivity().userInfo.getRoleId() == 100) {
                // Any position not matched earlier falls through to HomeworkApproval, which is the
                // last tab in both layouts.
                if (position == 0) {
                    return new ApprovalsFragment2();
                } else if (position == 1)
                    return new ExpensesFragment();
                else if (position == 2)
                    return new RequestsFragment();
                else
                    return new HomeworkApproval();
            }else {
                if (position == 0) {
                    return new LeavesFragment();
                } else if (position == 1) {
                    return new ApprovalsFragment2();
                } else if (position == 2) {
                    return new ExpensesFragment();
                } else if (position == 3) {
                    return new RequestsFragment();
                } else
                    return new HomeworkApproval();
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if(getHomeActivity().userInfo.getRoleId() == 100) {
                switch(position) {
                    case 0:
                        return "STAFF LEAVES";

                    case 1:
                        return "EXPENSES";

                    case 2:
                        return "REQUESTS";

                    case 3:
                        return "HOMEWORK";
                }
            }
            else{
                switch(position) {
                    case 0:
                        return "STUDENT LEAVES";

                    case 1:
                        return "STAFF LEAVES";

                    case 2:
                        return "EXPENSES";

                    case 3:
                        return "REQUESTS";

                    case 4:
                        return "HOMEWORK";
                }
            }
            // Only reached for a position outside both switches; the base adapter's title is used
            // then.
            return super.getPageTitle(position);
        }
    }

}
