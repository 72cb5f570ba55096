/*
 * Shows a weekly timetable as seven day tabs in a ViewPager, with TimetablePresenter filling it
 * through the TimetableView interface. When the view is created, users whose role id is neither 4
 * nor 5 first fetch the class section list. That sets the selected section shown in the filter
 * text, and only then is the timetable requested. Roles 4 and 5 go straight to loading. The
 * presenter refills the shared timetableMap, keyed by DAYS, and then calls updatePages, which
 * attaches or refreshes the pager adapter. Pull-to-refresh and picking another section from the
 * bottom sheet both go through onRefresh, which starts no request while the loading flag is set.
 */
package app.timetable;

import app.fragment.BaseFragment;
import app.util.DividerDecoration;
import app.util.MessageUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.TimetableListAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.SchoolCache;
import com.zennolix.common.StudentCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.PersonName;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TimetableFragment extends BaseFragment implements TimetableView, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Day names serve as tab titles, as keys of timetableMap and as the keys read from the
     * response's time_table object. Their order sets the tab order.
     */
    public static final String[] DAYS = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    /**
     * Shared with the presenter, which clears and refills it on each successful load with one list
     * per DAYS entry, possibly empty. The pager adapter reads it directly whenever pages are
     * built.
     */
    HashMap<String, ArrayList<PersonName>> timetableMap = new HashMap<String, ArrayList<PersonName>>();

    private MyTextView filterText;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private SwipeRefreshLayout swipeRefresh;
    private LayoutInflater layoutInflater;
    private TimetablePresenter presenter;

    private ProgressBar progressBar;
    private View rootView;
    private LinearLayout emptyView;

    private ArrayList<Specification> classSections;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_examination, container, false);
    }

    @Override
    public void onDestroy() {
        // Detaching makes the presenter's pending network callback see a null view and return
        // instead of touching destroyed widgets.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The presenter sets loading through setLoading while a request is in flight; during that
        // time a pull only stops the spinner, so no second request is started.
        if (!loading) {
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefresh.setRefreshing(false);
                MessageUtils.showSnackbar(rootView, R.string.internet);
            } else {
                // The spinner is turned on before loadTimetable so the presenter sees isRefreshing
                // as true and uses the swipe indicator instead of the progress bar.
                swipeRefresh.setRefreshing(true);
                presenter.loadTimetable();
            }

        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        // The presenter must exist before either load path below runs, since both call
        // presenter.loadTimetable.
        presenter = new TimetablePresenter(this);

        setGUI(view);
        // User types other than 4 and 5 need the class sections loaded before the timetable
        if (getHomeActivity().userInfo.getRoleId() != 4 &&
                getHomeActivity().userInfo.getRoleId() != 5) {
            String schoolKey;
            // Role 100 takes the school code from the school selected in SchoolCache; every other
            // role in this branch uses its own school code.
            if (getHomeActivity().userInfo.getRoleId() == 100) {
                schoolKey = SchoolCache.getInstance(getHomeActivity().userInfo).getSelectedSchool().schoolCode;
            } else {
                schoolKey = getHomeActivity().userInfo.getSchoolCode();
            }

            ApiRequest.getClassSections(mContext, schoolKey, 1000, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean success, final Object response) {
                    if (success) {
                        ClassSectionCache.reset();
                        ClassSectionCache cache = ClassSectionCache.getInstance((String) response, true);
                        classSections = cache.getSpecifications();
                        selectedSection = cache.getCurrentSpecification();
                        // If the current specification is not in the list, indexOf gives -1, so
                        // any row picked later differs from it and triggers a reload.
                        selectedIndex = classSections.indexOf(selectedSection);
                        filterText.setVisibility(View.VISIBLE);
                        filterText.setText(selectedSection.toString());

                        // The timetable is requested only after sections arrive, because
                        // getClassSectionId reads selectedSection. If the section request fails,
                        // no timetable load is started.
                        loadTimetableIfOnline();

                    } else {
                        MessageUtils.showSnackbar(getRootView(), R.string.class_list_not_found);
                    }
                }
            });
        } else {
            loadTimetableIfOnline();
        }
        setPullToRefreshListener();
    }

    /**
     * Set UI, Layout and Listeners
     *
     * @param view inflated view
     */

    public void setGUI(View view) {
        filterText = view.findViewById(R.id.tvFilter);

        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewpager);
        progressBar = view.findViewById(R.id.progress);
        MyTextView textNorecord = view.findViewById(R.id.tvNoRecord);
        textNorecord.setText(R.string.timetable_not_created);
        emptyView = view.findViewById(R.id.llEmptyView);
        swipeRefresh = view.findViewById(R.id.swiperefersh);

        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterSheet();
            }
        });

        setupTabs();
    }

    public void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
    }

    private void loadTimetableIfOnline() {
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.loadTimetable();
        } else {
            setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showSnackbar(rootView, R.string.internet);
        }
    }

    public void setPullToRefreshListener() {
        swipeRefresh.setOnRefreshListener(this);
    }


    private BottomSheetDialog filterDialog;

    public void showFilterSheet() {

        // Prevents stacking a second sheet while one is open. Otherwise a fresh dialog and list
        // are built each time from the current classSections.
        if (filterDialog == null || !filterDialog.isShowing()) {
            View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
            ListView list = view.findViewById(R.id.mBottomList);

            list.setAdapter(new ArrayAdapter(mContext, R.layout.bottomsheet_list_row, classSections));

            final MyTextView cancel = view.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (filterDialog != null && filterDialog.isShowing()) {
                        filterDialog.dismiss();
                    }
                }
            });

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (filterDialog != null && filterDialog.isShowing()) {
                        filterDialog.dismiss();
                    }
                    // Picking the row that is already selected only closes the sheet. A new row
                    // clears the map and notifies the pager first, so getCount drops to 0 and the
                    // old day pages vanish before onRefresh reloads. If a load is still in flight,
                    // onRefresh starts nothing.
                    if (selectedIndex != i) {
                        selectedIndex = i;
                        selectedSection = classSections.get(selectedIndex);
                        filterText.setText(selectedSection.toString());
                        timetableMap.clear();
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        onRefresh();
                    }
                }
            });

            filterDialog = new BottomSheetDialog(mContext);
            filterDialog.setContentView(view);
            filterDialog.show();
        }
    }

    private Specification selectedSection;
    /**
     * Stays 0 until the section list loads and sets it from the cache.
     */
    private int selectedIndex = 0;


    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public HomeScreen getHomeActivity() {
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public HashMap<String, ArrayList<PersonName>> getTimetableMap() {
        return timetableMap;
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefresh;
    }


    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public String getClassSectionId() {
        // Role 5 uses the current student's class id from StudentCache. Other roles send the
        // selected section's class level, or an empty string if no section has been chosen yet.
        if (getHomeActivity().userInfo.getRoleId() == 5) {
            return StudentCache.getInstance(getHomeActivity().userInfo).getCurrentStudent().getClassId() + "";
        } else {
            if (selectedSection == null) {
                return "";
            }
            return selectedSection.getClassLevel() + "";
        }
    }

    @Override
    public String getSessionId() {
        // For role 5 the student id is sent in the session_id parameter. Other roles send the
        // user's session id.
        if (getHomeActivity().userInfo.getRoleId() == 5) {
            return StudentCache.getInstance(getHomeActivity().userInfo).getCurrentStudent().getStudentId() + "";
        } else {
            return getHomeActivity().userInfo.getSessionId() + "";
        }
    }

    private TimetablePagerAdapter pagerAdapter;

    @Override
    public void updatePages() {
        // The adapter is attached on the first successful load for each view; later loads only notify it.
        if (pagerAdapter == null || viewPager.getAdapter() != pagerAdapter) {
            pagerAdapter = new TimetablePagerAdapter();
            viewPager.setAdapter(pagerAdapter);
        } else {
            // A notify rebuilds every page from the new map, because getItemPosition returns
            // POSITION_NONE for all items.
            pagerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void setNoRecordVisibility(int noRecordVisibility) {
        emptyView.setVisibility(noRecordVisibility);
    }

    /**
     * Set only by the presenter through setLoading: true when a request starts and false when its
     * callback runs.
     */
    private boolean loading = false;

    private class TimetablePagerAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every
            // page, so the content always matches timetableMap.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return DAYS[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View relativeLayout = layoutInflater.inflate(R.layout.mtimetable_page_row, container, false);
            TextView timeTableDate = relativeLayout.findViewById(R.id.currentTimetable);
            TextView tvNoRecord = (MyTextView) relativeLayout.findViewById(R.id.noRecord);
            timeTableDate.setText(DAYS[position]);
            RecyclerView timetableListView = relativeLayout.findViewById(R.id.timeTableList);
            timetableListView.setLayoutManager(new LinearLayoutManager(mContext));
            timetableListView.setItemAnimator(new DefaultItemAnimator());
            timetableListView.addItemDecoration(new DividerDecoration(mContext));
            ArrayList<PersonName> day = timetableMap.get(DAYS[position]);
            // day is never null here, because getCount only reports pages once all seven DAYS keys
            // are present. The role 4 flag is passed through to the list adapter.
            if (day.isEmpty()) {
                timetableListView.setVisibility(View.GONE);
                tvNoRecord.setVisibility(View.VISIBLE);
            } else {
                timetableListView.setAdapter(new TimetableListAdapter(day, getHomeActivity().userInfo.getRoleId() == 4));
            }

            container.addView(relativeLayout);
            return relativeLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            // Example: after timetableMap.clear() the size is 0, which is less than 7, so no tabs
            // are shown. After a successful parse the presenter has put all seven keys, so seven
            // tabs appear.
            if (timetableMap.size() < DAYS.length) {
                return 0;
            } else {
                return DAYS.length;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
