/*
 * Shows exam schedules as one ViewPager page per exam, with tabs titled by exam name; each page
 * lists that exam's entries in a RecyclerView. ExamSchedulePresenterImpl loads into examList
 * through getCategories, reads its query values from getAcademicYear and getStandard, and calls
 * showSchedule to rebuild the pages. The user's role id picks how the class filter is set up. Role
 * 4 reads class sections from a cached specification, role 5 loads without a class picker, and
 * other roles first fetch class sections for their institute. Choosing another class in the bottom
 * sheet clears the exams and reloads through onRefresh, the same path that pull-to-refresh uses.
 */
package app.examination;

import app.examschedule.presenter.ExamSchedulePresenter;
import app.examschedule.presenter.ExamSchedulePresenterImpl;
import app.examschedule.presenter.ExamScheduleView;
import app.fragment.BaseFragment;
import app.util.DividerDecoration;
import app.util.MessageUtils;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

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
import com.zennolix.adapters.ExamSubjectAdapter2;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.SchoolCache;
import com.zennolix.common.StudentCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.NamedRecords;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

public class ExaminationFragment extends BaseFragment implements ExamScheduleView, SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private ExamSchedulePresenter presenter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ExamPagerAdapter pagerAdapter;
    /**
     * Kept from onCreateView so the pager adapter can inflate pages later.
     */
    private LayoutInflater inflater;
    /**
     * Filled by the presenter through getCategories. The pager's page count, titles and page
     * contents all read it directly, so any change must be followed by showSchedule or
     * notifyDataSetChanged.
     */
    private ArrayList<NamedRecords> examList = new ArrayList<>();
    private boolean loading = false;
    /**
     * Stays null until the role branch in onViewCreated fills it; role 5 never sets it. The bottom
     * sheet builds its rows from this list.
     */
    private ArrayList<Specification> specifications;
    private MyTextView filterText;
    private BottomSheetDialog sheetDialog;
    private int selectedIndex = 0;
    /**
     * Current class filter. getStandard sends its class level, or an empty string while it is
     * null.
     */
    private Specification selectedSpecification;
    private ProgressBar progressBar;
    private MyTextView emptyText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_examination, container, false);
    }

    @Override
    public void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        presenter = new ExamSchedulePresenterImpl(this);
        // setGUI must run before the role branch, because that branch writes to filterText and the
        // loading path updates the progress and empty views.
        setGUI(view);

        // Role 4 takes its class list and current selection from the ClassSectionCache built from
        // the user's specification, so no network call comes before the exam load.
        if (getHomeScreen().userInfo.getRoleId() == 4) {
            filterText.setVisibility(View.VISIBLE);
            ClassSectionCache classSectionCache = ClassSectionCache.getInstance(getHomeScreen().userInfo.getSpecification());
            specifications = classSectionCache.getSpecifications();
            selectedSpecification = classSectionCache.getCurrentSpecification();
            filterText.setText(selectedSpecification.toString());
            loadExamsIfEmpty();
        } else if (getHomeScreen().userInfo.getRoleId() == 5 || getHomeScreen().userInfo.getRoleId() == 4) {
            loadExamsIfEmpty();
        } else {
            String instituteId;
            // Role 100 uses the school selected in SchoolCache; any other role uses its own school
            // code.
            if (getHomeScreen().userInfo.getRoleId() == 100) {
                instituteId = SchoolCache.getInstance(getHomeScreen().userInfo).getSelectedSchool().schoolCode;
            } else {
                instituteId = getHomeScreen().userInfo.getSchoolCode();
            }

            // Exams load only inside this callback. On success, the cache is reset and rebuilt
            // from the JSON response before the specifications and current selection are read. On
            // failure, only a message is shown and no exams are requested.
            ApiRequest.getClassSections(mContext, instituteId, 1000, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean success, Object data) {
                    if(success) {
                        ClassSectionCache.reset();
                        String jsonResponse = (String) data;
                        ClassSectionCache classSectionCache = ClassSectionCache.getInstance(jsonResponse, true);
                        specifications = classSectionCache.getSpecifications();
                        selectedSpecification = classSectionCache.getCurrentSpecification();
                        filterText.setVisibility(View.VISIBLE);
                        filterText.setText(selectedSpecification.toString());
                        loadExamsIfEmpty();
                    } else {
                        MessageUtils.showMessage(getRootView(), R.string.class_list_not_found);
                    }
                }
            });
        }
        // This runs right after the request is sent, before the class list arrives. A pull before
        // then reloads with selectedSpecification still null, so getStandard returns an empty
        // string.
        setPullToRefreshListener();
    }

    /**
     * Loads only when no exams are held yet, so a view that already has pages does not fetch
     * again. Offline, it shows the empty view and a connectivity message.
     */
    private void loadExamsIfEmpty() {
        if(examList.size() < 1) {
            if(NetworkUtils.isNetworkAvailable(mContext)) {
                presenter.loadExamSchedule();
            } else {
                setNoRecordVisibility(View.VISIBLE);
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        }
    }

    /**
     * Tab titles follow the pager adapter's getPageTitle, which is the exam name.
     */
    public void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    public void setGUI(View view) {
        filterText = view.findViewById(R.id.tvFilter);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewpager);
        progressBar = view.findViewById(R.id.progress);
        emptyText = view.findViewById(R.id.tvNoRecord);
        emptyText.setText(R.string.examination_not_scheduled);
        emptyView = view.findViewById(R.id.llEmptyView);
        swipeRefreshLayout = view.findViewById(R.id.swiperefersh);

        setupTabs();
        pagerAdapter = new ExamPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpecificationSheet();
            }
        });
    }

    public void showSpecificationSheet() {

        // Ignores taps while a sheet is already open, so only one sheet exists at a time.
        if(sheetDialog != null && sheetDialog.isShowing()) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.bottomsheet_listview_layout, null);
        ListView listView = view.findViewById(R.id.mBottomList);
        // Each row shows the Specification's toString, the same text written into filterText.
        listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.bottomsheet_list_row, specifications));
        MyTextView cancelView = view.findViewById(R.id.cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sheetDialog != null && sheetDialog.isShowing()) {
                    sheetDialog.dismiss();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if(sheetDialog != null && sheetDialog.isShowing()) {
                    sheetDialog.dismiss();
                }
                // The check compares by reference, so picking the entry already selected only
                // closes the sheet. Otherwise the exams are cleared and the pager is redrawn empty
                // before onRefresh loads exams for the new class.
                if(specifications.get(position) != selectedSpecification) {
                    selectedIndex = position;
                    selectedSpecification = specifications.get(selectedIndex);
                    filterText.setText(selectedSpecification.toString());
                    examList.clear();
                    if(pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                    onRefresh();
                }
            }
        });

        sheetDialog = new BottomSheetDialog(mContext);
        sheetDialog.setContentView(view);
        sheetDialog.show();
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public String getAcademicYear() {
        // For role 5 this returns the current student's id from StudentCache. For other roles it
        // returns the user id. Both are returned as strings.
        if (getHomeScreen().userInfo.getRoleId() == 5) {
            return StudentCache.getInstance(getHomeScreen().userInfo).getCurrentStudent().getStudentId() + "";
        } else {
            return "" + getHomeScreen().userInfo.getUserId();
        }
    }

    @Override
    public String getStandard() {
        // For role 5 the value comes from the current student's getLeaveType. Other roles send the
        // selected class level, or an empty string before any class is set.
        if(getHomeScreen().userInfo.getRoleId() == 5) {
            return StudentCache.getInstance(getHomeScreen().userInfo).getCurrentStudent().getLeaveType() + "";
        } else {
            if(selectedSpecification == null) {
                return "";
            } else {
                return selectedSpecification.getClassLevel() + "";
            }
        }
    }

    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public ArrayList<NamedRecords> getCategories() {
        return examList;
    }

    @Override
    public void showSchedule() {
        // Because getItemPosition returns POSITION_NONE, every existing page is destroyed and
        // rebuilt from examList.
        if(pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setNoRecordVisibility(int visibility) {
        emptyView.setVisibility(visibility);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    public void setPullToRefreshListener() {
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // Reloads only while no request is running; otherwise the spinner is stopped at once.
        // Offline, the empty view is shown only when no exams are held, so pages that are already
        // loaded stay visible.
        if(!loading) {
            if(NetworkUtils.isNetworkAvailable(mContext)) {
                swipeRefreshLayout.setRefreshing(true);
                presenter.loadExamSchedule();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                MessageUtils.showMessage(rootView, R.string.internet);
                if(examList.size() < 1) {
                    setNoRecordVisibility(View.VISIBLE);
                }
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * Builds pages on demand from examList by position and holds no data of its own.
     */
    private class ExamPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return examList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return examList.get(position).getName();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets its own RecyclerView and ExamSubjectAdapter2 over that exam's
            // entries.
            View view = inflater.inflate(R.layout.mexam_page_row, container, false);
            MyTextView currentExamsview = view.findViewById(R.id.currentExam);
            currentExamsview.setText(examList.get(position).getName());

            RecyclerView recyclerView = view.findViewById(R.id.examTableList);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerDecoration(mContext));

            ExamSubjectAdapter2 adapter = new ExamSubjectAdapter2(examList.get(position).getEntries());
            recyclerView.setAdapter(adapter);

            // The page view itself is the key object, which isViewFromObject matches by identity.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of mexam_page_row to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }

        // Forces all pages to be rebuilt on notifyDataSetChanged
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

    }

}
