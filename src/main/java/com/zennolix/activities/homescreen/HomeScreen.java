/*
 * Hosts a tabbed pager whose pages, titles, tab icons and notification targets are all looked up
 * by position in the categories list that getCategories hands out; navCategories is exposed in the
 * same way through getNavCategories. setGUI finds the views that setupViewPager, setupTabLayout,
 * setupTabs and the FAB code use, so it has to run before them. Each page change retitles the
 * screen and rewires the floating action button menu for that page's fragment. The side drawer
 * shows the user, a session chooser handed to the presenter and, for roles 100 and 5, a school or
 * child chooser that restarts the activity. Results of some child screens are passed on to every
 * fragment.
 */
package com.zennolix.activities.homescreen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.util.ItemRepository;
import app.util.SimplePageChangeListener;
import app.util.UiUtils;

import com.google.android.material.tabs.TabLayout;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.menu.HomeScreenCallbacks;
import com.zennolix.activities.homescreen.menu.HomeScreenPresenter;
import com.zennolix.activities.homescreen.menu.HomeScreenPresenterImpl;
import com.zennolix.activities.login.Login;
import com.zennolix.adapters.SideNavAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.SchoolCache;
import com.zennolix.common.StudentCache;
import com.zennolix.common.TimeSlotCache;
import com.zennolix.models.Category;
import com.zennolix.models.LookupItem;
import com.zennolix.models.School;

import java.util.ArrayList;

/**
 * The signed-in user's main screen: one tab and one side-menu row per menu the server gave the
 * user's role, the session picker, the child (role 5) or school (role 100) picker, and the FAB menu
 * that some screens use.
 */
public class HomeScreen extends BaseActivity implements HomeScreenCallbacks {
    /**
     * Order is meaningful: index i is both pager page i and tab i, so the adapter, setupTabs and
     * openNotifiedScreen all agree on positions through this list.
     */
    private final ArrayList<Category> categories = new ArrayList<>();
    private final ArrayList<Category> navCategories = new ArrayList<>();
    private HomeScreenPresenter presenter;
    private DrawerLayout drawerLayout;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * fab opens and closes the menu; fab1 and fab2 are its two entries, whose words and click
     * targets change with the page shown.
     */
    private View progressBar, fab, fab1, fab2;
    /** Whether the page shown uses fbFab2 too, so that opening the FAB menu shows it. */
    private boolean fab2InUse = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter gets this activity as its HomeScreenCallbacks.
        presenter = new HomeScreenPresenterImpl(this);
        // A notification that launched the activity is routed here. If categories is still empty
        // at this point, no tab matches and nothing changes.
        openNotifiedScreen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openNotifiedScreen(intent);
    }

    /**
     * A tapped push notification carries a non-zero "IS_NOTIFICATION" and the activity "type"; the
     * tab of the menu that lists that type opens (message 4: Messages 19, homework 3: Homework 4,
     * diary 9: Diary 24, newsletter 23: Newsletter 23, notice 1: Notice 28, feedback 22: Feedback
     * 22), else the updates tab.
     */
    private void openNotifiedScreen(Intent intent) {
        // A missing extra reads as 0, so an ordinary launch returns here untouched.
        if (intent.getIntExtra("IS_NOTIFICATION", 0) == 0) return;
        int type = intent.getIntExtra("type", 0);
        // Any type without its own case falls through to menu 1; for example, type 7 passes every
        // comparison and gives 1, while type 22 keeps its own value.
        int menu = type == 4 ? 19 : type == 3 ? 4 : type == 9 ? 24 : type == 1 ? 28 : type == 23 || type == 22 ? type : 1;
        // The mapped menu is tried first and menu 1 second, for a user whose role lacks the mapped
        // menu. If neither id is among the categories, the current page stays.
        for (int menuId : new int[]{menu, 1}) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).id == menuId) {
                    setCurrentPage(i);
                    // Before its first layout the tab bar can't scroll: the tab is brought into view once laid out.
                    int page = i;
                    tabLayout.post(() -> tabLayout.setScrollPosition(page, 0f, true));
                    return;
                }
            }
        }
    }

    @Override
    public void setGUI() {
        setContentView(R.layout.activity_home_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        // The app name serves as both the open and the close description of the drawer toggle.
        // syncState makes the toolbar icon match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        progressBar = findViewById(R.id.pbHome);
        fab = findViewById(R.id.fbFab);
        fab1 = findViewById(R.id.fbFab1);
        fab2 = findViewById(R.id.fbFab2);
        // A tap while fab1 shows collapses both entries; otherwise fab1 shows, and fab2 shows only
        // when the current page set fab2InUse.
        fab.setOnClickListener(v -> {
            if (fab1.getVisibility() == View.VISIBLE) {
                collapseFab();
            } else {
                fab1.setVisibility(View.VISIBLE);
                fab2.setVisibility(fab2InUse ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void setupViewPager() {
        // Only the visible page is resumed; neighbouring pages the adapter keeps are held short of
        // resumed. Each page's fragment comes from presenter.getFragment for that category, and
        // FragmentPagerAdapter tags it in the form findPage relies on.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return presenter.getFragment(categories.get(position));
            }

            @Override
            public int getCount() {
                return categories.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return categories.get(position).getName();
            }
        });
        viewPager.addOnPageChangeListener(new SimplePageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageShown(position);
            }
        });
        // ViewPager does not report the first page through onPageSelected, so the initial page's
        // title and FAB are set once here. The call is posted so that the pager has had a chance
        // to make its fragments first.
        viewPager.post(() -> onPageShown(viewPager.getCurrentItem()));
    }

    private void onPageShown(int position) {
        // The guard leaves the title as it was for a position past the list; setupFab still runs
        // and hides the FAB.
        if (position < categories.size()) setTitle(categories.get(position).getName());
        setupFab(position);
    }

    /**
     * Shows the FAB menu only on the screens that use fbFab1/fbFab2, collapsed. The screens wire
     * the two buttons themselves when their views are made; a page made beside the shown one may
     * have wired them too, so the shown page's own wiring is run again here.
     */
    private void setupFab(int position) {
        // Starts from hidden, collapsed and fab2InUse true, so a page that matches no case below
        // ends with no FAB at all.
        collapseFab();
        fab.setVisibility(View.GONE);
        fab2InUse = true;
        // A page not yet made gives null, which matches no instanceof test and keeps the FAB
        // hidden.
        Fragment page = position < categories.size() ? findPage(position) : null;
        // Only role 4 gets this case. The fragment's own method sets up the buttons rather than
        // the listeners here.
        if (page instanceof app.attendance.AttendanceFragment && userInfo.getRoleId() == 4) {
            ((app.attendance.AttendanceFragment) page).setupAddAttendanceButton();
            fab2InUse = false; // the teacher's page hides fbFab2 and wires fbFab1 alone
            setFabWords(R.string.word_take_attendance, R.string.word_take_attendance);
            fab.setVisibility(View.VISIBLE);
        } else if (page instanceof app.attendance3.AttendanceFragment && userInfo.getRoleId() != 100) {
            fab1.setOnClickListener((View.OnClickListener) page);
            fab2.setOnClickListener((View.OnClickListener) page);
            setFabWords(R.string.take_student_attendance, R.string.take_staff_attendance);
            fab.setVisibility(View.VISIBLE);
        } else if (page instanceof com.zennolix.fragments.visitor.VisitorListFragment && userInfo.getRoleId() == 17) {
            // Role 17 only. Each entry closes the menu before calling into the fragment.
            fab1.setOnClickListener(v -> { closeFabMenu(); ((com.zennolix.fragments.visitor.VisitorListFragment) page).openAddVisitor(); });
            fab2.setOnClickListener(v -> { closeFabMenu(); ((com.zennolix.fragments.visitor.VisitorListFragment) page).showOtpDialog(); });
            setFabWords(R.string.add_visitor, R.string.word_verify_otp);
            fab.setVisibility(View.VISIBLE);
        } else if (page instanceof com.zennolix.fragments.diary.FragmentDiary) {
            // Both entries start a new diary entry with an empty Specification; fab2 stays hidden
            // because fab2InUse is false.
            fab1.setOnClickListener(v -> { closeFabMenu(); ((com.zennolix.fragments.diary.FragmentDiary) page).createHomework(new com.zennolix.models.Specification()); });
            fab2.setOnClickListener(v -> { closeFabMenu(); ((com.zennolix.fragments.diary.FragmentDiary) page).createHomework(new com.zennolix.models.Specification()); });
            fab2InUse = false;
            setFabWords(R.string.word_new_diary, R.string.word_new_diary);
            fab.setVisibility(View.VISIBLE);
        } else if (page instanceof app.enquiry.ui.EnquiryFragment) {
            fab1.setOnClickListener(v -> { closeFabMenu(); ((app.enquiry.ui.EnquiryFragment) page).openAddEnquiry(); });
            fab2.setOnClickListener(v -> { closeFabMenu(); ((app.enquiry.ui.EnquiryFragment) page).showDateRangePicker(); });
            setFabWords(R.string.add_enquiry, R.string.word_date_filter);
            fab.setVisibility(View.VISIBLE);
        }
    }

    /** Puts on fbFab1 and fbFab2 the words of what they do on the page shown. */
    private void setFabWords(int first, int second) {
        ((TextView) fab1).setText(first);
        ((TextView) fab2).setText(second);
    }

    /** The page fragment FragmentPagerAdapter made for this position, or null before it is made. */
    private Fragment findPage(int position) {
        // Builds the tag FragmentPagerAdapter gives its fragments, for example "android:switcher:"
        // + the pager's id + ":2" for position 2. The lookup depends on the pager keeping the id
        // R.id.viewPager.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    @Override
    public void setupTabLayout() {
        // setupWithViewPager rebuilds the tabs from the adapter's page titles, so it follows
        // setupViewPager, and the icons from setupTabs have to be set after it.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    @Override
    public void setupTabs() {
        // Bounded by both counts, so a tab count that differs from the categories count cannot
        // index past either one.
        for (int i = 0; i < tabLayout.getTabCount() && i < categories.size(); i++) {
            tabLayout.getTabAt(i).setIcon(categories.get(i).getIcon());
        }
    }

    @Override
    public void setupSideMenu() {
        RecyclerView sideNav = findViewById(R.id.rvSideNav);
        sideNav.setLayoutManager(new LinearLayoutManager(this));
        sideNav.setAdapter(new SideNavAdapter(this));
        ((TextView) findViewById(R.id.tvName)).setText(userInfo.getName());
        findViewById(R.id.ivProfile).setOnClickListener(v -> showProfile(userInfo.getAvatar(), userInfo.getName(), false));
        TextView sessionView = findViewById(R.id.tvSession);
        // The same list backs the dialog and maps the chosen index back to a session in the click
        // handler.
        ArrayList<LookupItem> sessions = ItemRepository.getInstance(userInfo.getSessions()).getItems();
        sessionView.setText(getString(R.string.session) + ": " + ItemRepository.getInstance(userInfo.getSessions()).findItemById(userInfo.getSessionId()).label);
        sessionView.setOnClickListener(v -> choose(getString(R.string.session), sessions, item -> {
            closeDrawer();
            // The drawer closes first; the presenter receives the chosen session together with the
            // progress bar to show while it works.
            presenter.changeSession(sessions.get(item), progressBar);
        }));
        TextView schoolView = findViewById(R.id.tvSchool);
        TextView switchView = findViewById(R.id.tvSwitch);
        // Role 100 switches between schools; role 5, below, switches between children; other roles
        // get no switcher.
        if (userInfo.getRoleId() == 100) {
            SchoolCache schools = SchoolCache.getInstance(userInfo);
            School school = schools.getSelectedSchool();
            schoolView.setText(school.schoolName);
            switchView.setText(getString(R.string.school) + ": " + school.schoolName);
            switchView.setVisibility(View.VISIBLE);
            // The index of the chosen school in schools.getSchools() is handed straight to
            // selectChildOrSchool.
            switchView.setOnClickListener(v -> choose(getString(R.string.school), schools.getSchools(), this::selectChildOrSchool));
        } else {
            schoolView.setText(userInfo.getSchoolName());
            if (userInfo.getRoleId() == 5) {
                StudentCache students = StudentCache.getInstance(userInfo);
                ArrayList<String> names = new ArrayList<>();
                // Roll numbers are collected in the cache's order, so a chosen index is the
                // student's index in StudentCache.
                for (int i = 0; i < students.getStudentCount(); i++) names.add(students.getStudent(i).getRollNo());
                switchView.setText(getString(R.string.student) + ": " + students.getCurrentStudent().getRollNo());
                switchView.setVisibility(View.VISIBLE);
                switchView.setOnClickListener(v -> choose(getString(R.string.student), names, this::selectChildOrSchool));
            }
        }
    }

    private interface Choice {
        void chosen(int index);
    }

    /**
     * ArrayAdapter shows each item's toString in a one-line row, and the chosen row's index is
     * passed to the Choice.
     */
    private void choose(String title, ArrayList<?> items, Choice choice) {
        new AlertDialog.Builder(this).setTitle(title)
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items), (d, which) -> choice.chosen(which))
                .show();
    }

    /**
     * The child (role 5) or school (role 100) index lives in the shared "selectedIndex" key; the
     * screen restarts so every tab reads the new one.
     */
    private void selectChildOrSchool(int index) {
        // The new index is stored first, so the restarted screen reads it. The class-section and
        // time-slot caches are reset because they depend on the selection.
        userInfo.setSelectedIndex(index);
        ClassSectionCache.reset();
        TimeSlotCache.reset();
        // CLEAR_TASK with NEW_TASK makes the fresh HomeScreen the only activity in the task, so
        // back cannot return to the old selection.
        startActivity(new Intent(this, HomeScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    public HomeScreen getActivity() {
        return this;
    }

    @Override
    public ArrayList<Category> getCategories() {
        return categories;
    }

    @Override
    public ArrayList<Category> getNavCategories() {
        return navCategories;
    }

    @Override
    public void setCurrentPage(int page) {
        // An out-of-range page is ignored; the jump is immediate, without a smooth scroll.
        if (page < categories.size()) viewPager.setCurrentItem(page, false);
    }

    @Override
    public void closeDrawer() {
        // Null before setGUI has run.
        if (drawerLayout != null) drawerLayout.closeDrawers();
    }

    @Override
    public void onLogoutConfirmed() {
        // The stored user and the student, class-section and school caches are dropped, then Login
        // becomes the task's only activity, so back cannot reach this screen.
        userInfo.clearUserData();
        StudentCache.reset();
        ClassSectionCache.reset();
        SchoolCache.reset();
        startActivity(new Intent(this, Login.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    @Override
    public void logout(View progressBar) {
        presenter.logout(progressBar);
    }

    /** Hides the two FAB menu entries. */
    public void collapseFab() {
        // Null before setGUI has found the buttons; fab2 is found in the same step.
        if (fab1 == null) return;
        fab1.setVisibility(View.GONE);
        fab2.setVisibility(View.GONE);
    }

    public void closeFabMenu() {
        // Used by the FAB entry listeners in setupFab; it hides the same two entries.
        collapseFab();
    }

    public void showProfile(String imageUrl, String name, boolean editable) {
        UiUtils.showProfileDialog(this, imageUrl, name);
    }

    /** Shows or hides the tab bar at the bottom. */
    public void showBottomBar(boolean show) {
        tabLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the screen.
        if (drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.START)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Results of screens started through this activity on behalf of a tab (2000, add visitor 6667,
     * full-view streaming 2224, chat 2225, the student directory's camera 91 and picker 92) go on
     * to the tabs' fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000 || requestCode == ACTION_ADD_VISITOR || requestCode == ACTION_REQUEST_FULLVIEW_STREAMING
                || requestCode == ACTION_REQUEST_CHAT || requestCode == 91 || requestCode == 92) {
            // Every fragment the manager holds receives each of these results, so a fragment has
            // to ignore request codes that are not its own.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is told before the activity finishes being destroyed.
        presenter.onDestroy();
        super.onDestroy();
    }
}
