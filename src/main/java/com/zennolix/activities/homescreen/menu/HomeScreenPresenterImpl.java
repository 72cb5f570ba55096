/*
 * Builds the home screen menus from a JSON menu list kept in user preferences, maps each menu id
 * to the fragment shown for it (often chosen by the user's role id), and runs session change and
 * logout through ApiRequest. The constructor drives setup in a fixed order: it fills the tab and
 * side-menu category lists, appends two fixed side-menu entries, then asks the screen to build its
 * GUI, pager, tab layout, tabs and side menu. The callbacks field is the only shared state.
 * onDestroy sets it to null, and the asynchronous session and logout responses check it before
 * touching the screen, so a late reply after teardown does nothing.
 */
package com.zennolix.activities.homescreen.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.expense.ExpenseFragment;
import app.core.admin.fee.SchoolFeeFragment;
import app.income.IncomeTabsFragment;
import app.fragment.ContentUpdateFragment;
import app.attendance.AttendanceFragment;
import app.birthdays.BirthdayFragment;
import app.eclasses.EclassFragment;
import app.enquiry.ui.EnquiryFragment;
import app.almanac2.AlmanacFragment;
import app.examination.ExaminationFragment;
import app.fees.view.FeeFragment;
import app.fees.view.FeeFragment2;
import app.schoolinfo.SchoolInfoFragment;
import app.leave.LeaveFragment;
import app.locate.ui.LocateMapFragment;
import app.locate.ui.VehicleListFragment;
import ui.result.ResultFragment;
import ui.result.SpecificationListFragment;
import app.syllabus.SyllabusFragment;
import app.timetable.TimetableFragment;
import almanac.menu.AlmanacUpdatesFragment;
import app.prefs.UserPreferences;
import app.util.MessageUtils;

import com.zennolix.activities.feedback.ChatUserListFragment;
import com.zennolix.activities.feedback.FeedbackFragment;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.CEOLogin.approvals.ApprovalsFragment;
import com.zennolix.CEOLogin.approvals.LeavesFragment;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.SchoolCache;
import com.zennolix.common.StudentCache;
import com.zennolix.common.TimeSlotCache;
import com.zennolix.fragments.diary.FragmentDiary;
import com.zennolix.fragments.edoc.FragmentEDoc;
import com.zennolix.fragments.homework.FragmentHomework;
import com.zennolix.fragments.livestreaming.StreamChannelsFragment;
import com.zennolix.fragments.visitor.VisitorListFragment;
import com.zennolix.models.Category;
import com.zennolix.models.LookupItem;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.principal.homework.FragmentSelectClassSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home Screen presenter to load menus, change session and log out.
 *
 */
public class HomeScreenPresenterImpl implements HomeScreenPresenter {
    // to provide callbacks to Home Screen.
    private HomeScreenCallbacks callbacks;

    /**
     * The category lists are filled before setGUI and the tab and side-menu setup calls run. The
     * two fixed entries are added after the server menus, so they come after them in the side
     * menu.
     */
    public HomeScreenPresenterImpl(HomeScreenCallbacks callbacks) {
        this.callbacks = callbacks;

        //Load menu categories
        loadCategories();

        // Change Password (id 1001) and Logout (id 1000) go only into the side-menu list, never
        // into the tab list. Both use the log-out icon.
        Category category = new Category();
        category.setName("Change Password");
        category.id = 1001;
        category.setIconRes(R.drawable.log_out_icon);
        callbacks.getNavCategories().add(category);

        category = new Category();
        category.setName("Logout");
        category.id = 1000;
        category.setIconRes(R.drawable.log_out_icon);
        callbacks.getNavCategories().add(category);

        // Set up the GUI.
        callbacks.setGUI();

        // Set up the user interface.
        setupScreen();

        //Set up the side menu.
        callbacks.setupSideMenu();
    }

    /**
     * This method returns fragment of specified category.
     */
    @Override
    public Fragment getFragment(Category category) {
        // The role id read here drives most of the branches below. Case 14 reads the same userInfo
        // again through callbacks.
        UserPreferences userInfo = callbacks.getActivity().userInfo;
        //Create fragment instance based on category id.
        switch (category.id) {
            case 1:
                return new AlmanacUpdatesFragment();
            case 27:
                return new TimetableFragment();
            case 2:

                // Role 100 is tested before the staff list, so it always gets the tabbed school
                // attendance screen.
                if (userInfo.getRoleId() == 100) {
                    return new app.attendance.school.AttendanceTabsFragment();
                }

                int roleId = userInfo.getRoleId();

                //Check for school staff
                if (roleId == 8 || roleId == 39 || roleId == 2 || roleId == 9 || roleId == 22 ||
                        roleId == 3 || roleId == 20 || roleId == 25 || roleId == 26) {
                    return new app.attendance3.AttendanceFragment();
                }
                return new AttendanceFragment();
            case 3:
                // Role 4 sees LeavesFragment; every other role sees ApprovalsFragment.
                if (userInfo.getRoleId() == 4) {
                    return new LeavesFragment();
                }
                return new ApprovalsFragment();

            case 4:
                // Roles 4 and 5 open homework directly. Every other role first picks a class and
                // section.
                if (userInfo.getRoleId() == 4 || userInfo.getRoleId() == 5) {
                    return new FragmentHomework();
                }
                return new FragmentSelectClassSection();

            case 5:
                return new IncomeTabsFragment();
            case 6:
                return new ExpenseFragment();
            case 7:
                // The checks run in order: role 5 gets FeeFragment, role 4 gets FeeFragment2, and
                // any other role gets SchoolFeeFragment.
                if (userInfo.getRoleId() == 5) {
                    return new FeeFragment();
                }
                if (userInfo.getRoleId() == 4){
                    return new FeeFragment2();
                }
                return new SchoolFeeFragment();
            case 8:
                return new AlmanacFragment();
            case 26:
                return new BirthdayFragment();
            case 9:
                return new app.core.fragment.updates.AlmanacUpdatesFragment();
            case 10:
                return new SchoolInfoFragment();
            case 11:
                return new StreamChannelsFragment();

            case 12:

                return new FragmentEDoc();
            case 13:
                return new EclassFragment();
            case 14:

                // This uses the same 4-or-5 split as homework: those roles get the map, and
                // everyone else gets the vehicle list.
                if (callbacks.getActivity().userInfo.getRoleId() == 4 || callbacks.getActivity().userInfo.getRoleId() == 5) {

                    return new LocateMapFragment();
                } else {

                    return new VehicleListFragment();
                }

            case 15:
                return new ExaminationFragment();
            case 25:
                return new VisitorListFragment();
            case 16:
                // Role 5 sees ResultFragment directly. Other roles start from the specification
                // list.
                if(userInfo.getRoleId() == 5) {
                    return new ResultFragment();
                }
                else{
                    return new SpecificationListFragment();
                }
            // The braces give fragment and args their own scope. Without them, these names would
            // stay visible through the switch, and Java would reject the redeclaration of args and
            // fragment in case 22's else block. Case 23 creates the same fragment type but without
            // the type argument.
            case 28: {
                Fragment fragment = new newsletter.AlmanacUpdatesFragment();
                Bundle args = new Bundle();
                args.putInt("type", 1);
                fragment.setArguments(args);
                return fragment;
            }

            case 29:
                return new EnquiryFragment();

            case 17:
                return new TimetableFragment();
            case 20:
                return new SyllabusFragment();
            case 21:
                return new app.almanac.updates.AlmanacUpdatesFragment();
            case 18:
                return new LeaveFragment();
            case 22:
                // Role 5 gets the feedback form. Other roles get the chat user list with type 5
                // passed in its arguments.
                if (userInfo.getRoleId() == 5) {
                    return new FeedbackFragment();
                } else {
                    Bundle args = new Bundle();
                    args.putInt("type", 5);
                    Fragment fragment = new ChatUserListFragment();
                    fragment.setArguments(args);
                    return fragment;
                }
            case 19:
                return new app.almanac.ui.AlmanacUpdatesFragment();
            case 23:
                return new newsletter.AlmanacUpdatesFragment();
            case 24:
                return new FragmentDiary();
            default:
                return new ContentUpdateFragment();
        }
    }

    /**
     * Load categories of menus.
     */
    public void loadCategories() {
        // The stored menus string must parse as a JSON array of objects that each have a "name"
        // and an integer "id". The first bad item throws, and the loop stops there. Items already
        // added before the bad one stay in both lists.
        try {
            JSONArray menuArray = new JSONArray(callbacks.getActivity().userInfo.getMenus());
            JSONObject menu;
            Category category;
            for (int index = 0; index < menuArray.length(); index++) {
                menu = menuArray.getJSONObject(index);
                category = new Category();
                category.setName(menu.getString("name"));
                category.id = menu.getInt("id");
                // This switch picks the icon and also acts as the filter. Only ids 1 to 32 have a
                // case, so any other id never reaches the lists.
                switch (category.id) {
                    case 1:
                        category.setIconRes(R.drawable.updates_icon);
                        break;
                    case 2:
                        category.setIconRes(R.drawable.attendance_icon);
                        break;
                    case 3:
                        category.setIconRes(R.drawable.approvals_icon);
                        break;
                    case 4:
                        category.setIconRes(R.drawable.homework_icon);
                        break;
                    case 5:
                        category.setIconRes(R.drawable.income_icon);
                        break;
                    case 6:
                        category.setIconRes(R.drawable.expense_icon);
                        break;
                    case 7:
                        category.setIconRes(R.drawable.fee_icon);
                        break;
                    case 8:
                    case 26:
                        category.setIconRes(R.drawable.events_icon);
                        break;
                    case 9:
                        category.setIconRes(R.drawable.gallery_icon);
                        break;
                    case 10:
                        category.setIconRes(R.drawable.information_icon);
                        break;
                    case 11:
                        category.setIconRes(R.drawable.video_streaming_icon);
                        break;
                    case 12:
                        category.setIconRes(R.drawable.edoc_icon);
                        break;
                    case 13:
                        category.setIconRes(R.drawable.eclass_icon);
                        break;
                    case 14:
                        category.setIconRes(R.drawable.locate_icon);
                        break;
                    case 15:
                    case 28:
                    case 25:
                    case 29:
                        category.setIconRes(R.drawable.examination_icon);
                        break;
                    case 16:
                    case 19:
                        category.setIconRes(R.drawable.message_icon);
                        break;
                    case 17:
                    case 27:
                        category.setIconRes(R.drawable.timetable_icon);
                        break;
                    case 18:
                        category.setIconRes(R.drawable.leave_icon);
                        break;
                    case 22:
                        category.setIconRes(R.drawable.feedback_icon);
                        break;
                    case 23:
                        category.setIconRes(R.drawable.news_letter_icon);
                        break;
                    case 20:
                        category.setIconRes(R.drawable.syllabus_icon);
                        break;
                    case 24:
                        category.setIconRes(R.drawable.diary_icon);
                        break;
                    case 21:
                        category.setIconRes(R.drawable.profile_pic_icon);
                        break;
                    case 30:
                        category.setIconRes(R.drawable.ic_notification);
                        break;
                    case 31:
                        category.setIconRes(R.drawable.attendance_icon);
                        break;
                    case 32:
                        category.setIconRes(R.drawable.books_and_notes_icon);
                        break;
                    default:
                        // continue skips both add calls. Example: a menu with id 40 appears in
                        // neither the tabs nor the side menu.
                        continue;
                }

                // Each accepted item goes into the side menu in server order; menus from 30 on
                // start a screen of their own (SideNavAdapter), so they get no tab.
                callbacks.getNavCategories().add(category);
                if (category.id < 30) callbacks.getCategories().add(category);
            }
        } catch (JSONException ex) {
            // A malformed menu list shows a message and runs the logout-confirmed path. The
            // constructor still continues afterwards: it adds the fixed entries and builds the
            // screen with whatever was parsed.
            ex.printStackTrace();
            MessageUtils.showMessage(callbacks.getActivity(), "App menus are missing.");
            callbacks.onLogoutConfirmed();
        }
    }

    /**
     * Change session.
     */
    @Override
    public void changeSession(LookupItem session, View progressBar) {
        // The progress bar is shown and screen events are disabled until the reply arrives.
        // enableEvents at the end runs on every path except the early return for a null callbacks.
        progressBar.setVisibility(View.VISIBLE);
        callbacks.getActivity().disableEvents();
        ApiRequest.changeSession(callbacks.getActivity(),
                callbacks.getActivity().userInfo,
                session.id,
                (success, result) -> {

                    //Validate callbacks object
                    if (callbacks == null) {
                        // callbacks is null only after onDestroy. In that case the response is
                        // dropped without touching the finished screen.
                        return;
                    }

                    //Check for success.
                    if (success) {
                        try {
                            // The response body is treated as a String holding a JSON object with
                            // a boolean "success". When "success" is true, the body also has a
                            // "result" object, and when it is false, a "messages" object.
                            JSONObject json = new JSONObject((String) result);
                            if (json.getBoolean("success")) {
                                json = json.getJSONObject("result");
                                UserPreferences userPreferences = callbacks.getActivity().userInfo;
                                // Route id and code, and the designation, default to 0 and "" when
                                // absent. Later fields read with getInt, getString or getJSONArray
                                // throw if missing and jump to the catch. Any preferences written
                                // before that point, including the new session id, stay saved.
                                userPreferences.setRouteId(json.optInt("route_id", 0));
                                userPreferences.setRouteCode(json.optString("route_code", ""));
                                userPreferences.setSessionId(session.id);
                                userPreferences.setDesignation(json.optString("designation", ""));
                                // Clear cache
                                StudentCache.reset();
                                ClassSectionCache.reset();
                                // Check for school admin
                                int roleId = userPreferences.getRoleId();
                                // For role 100, the school list is replaced and the selected index
                                // is clamped. Example: a selected index of 3 with a new list of 2
                                // schools resets to 0, while an index of 1 is kept.
                                if (roleId == 100) {
                                    SchoolCache.reset();
                                    JSONArray jsonArray = json.getJSONArray("schools");
                                    userPreferences.setSchoolList(jsonArray.toString());
                                    if (userPreferences.getSelectedIndex() >= jsonArray.length()) {
                                        userPreferences.setSelectedIndex(0);
                                    }
                                } else {
                                    //user preferences
                                    userPreferences.setAttendanceType(
                                            json.getInt("attendance_type"));
                                    userPreferences.setSchoolName(
                                            json.getString("school_name"));
                                    // For these staff roles, "lat", "lng" and "class_lists" are
                                    // required. If any one is missing, the whole session change
                                    // fails through the catch and the home screen is not
                                    // restarted.
                                    if (roleId == 8 || roleId == 39 || roleId == 2 ||
                                            roleId == 9 || roleId == 22 || roleId == 3 ||
                                            roleId == 20 || roleId == 25
                                            || roleId == 26) {
                                        userPreferences.setSchoolLocation(
                                                json.getString("lat") + "," + json.getString("lng"));
                                        userPreferences.setSpecification(
                                                json.getJSONArray("class_lists").toString());
                                    } else {
                                        // For other roles, location is optional. If "lat" is
                                        // present, "lng" must also be present, or getString
                                        // throws.
                                        if (json.has("lat")) {
                                            userPreferences.setSchoolLocation(
                                                    json.getString("lat") + "," + json.getString("lng"));
                                        }
                                        if (json.has("student_lists")) {
                                            JSONArray jsonArray = json.getJSONArray("student_lists");
                                            userPreferences.setStudentList(jsonArray.toString());
                                            // The student list is clamped the same way as the
                                            // school list, so the stored selection always points
                                            // inside the new list.
                                            if (userPreferences.getSelectedIndex() >= jsonArray.length()) {
                                                userPreferences.setSelectedIndex(0);
                                            }
                                        }
                                        TimeSlotCache.reset();
                                        // A missing or non-array "time_slots" is stored as an
                                        // empty string, never left holding the old session's
                                        // slots.
                                        userPreferences.setTimeSlots(json.optJSONArray("time_slots") != null
                                                ? json.optJSONArray("time_slots").toString()
                                                : "");
                                        // "specification" is written only when the key exists; a
                                        // value that is not an array is stored as "". When the key
                                        // is absent, the previous session's specification stays in
                                        // preferences.
                                        if (json.has("specification")) {
                                            userPreferences.setSpecification(
                                                    json.optJSONArray("specification") != null
                                                            ? json.optJSONArray("specification").toString()
                                                            : "");
                                        }
                                    }
                                }
                                //open screen.
                                callbacks.getActivity().startActivity(new Intent(callbacks.getActivity(), HomeScreen.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                | Intent.FLAG_ACTIVITY_NEW_TASK));
                                // The clear-task and new-task flags start a fresh HomeScreen
                                // without the old back stack, and this instance finishes. Its
                                // events are still re-enabled below.
                                callbacks.getActivity().finish();
                            } else {
                                // A server-side refusal hides the progress bar and shows the
                                // server's messages.message text. If that object or field is
                                // missing, the internet error message is shown instead.
                                progressBar.setVisibility(View.GONE);
                                JSONObject error = json.getJSONObject("messages");
                                MessageUtils.showMessage(callbacks.getActivity(), error.getString("message"));
                            }
                        } catch (JSONException ex) {
                            progressBar.setVisibility(View.GONE);
                            ex.printStackTrace();
                            MessageUtils.showMessage(callbacks.getActivity(), callbacks.getActivity().getString(R.string.internet_error));
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        MessageUtils.showMessage(callbacks.getActivity(), callbacks.getActivity().getString(R.string.internet_error));
                    }
                    // This runs after every branch above, including the successful restart, so
                    // events are re-enabled even as the old screen finishes.
                    callbacks.getActivity().enableEvents();
                });
    }

    /**
     * Set up screen.
     */
    public void setupScreen() {

        //Validate callbacks
        if (callbacks != null) {

            //Set up the view pager.
            callbacks.setupViewPager();

            //Set up tab layout.
            callbacks.setupTabLayout();

            //Set up the tabs.
            callbacks.setupTabs();
        }
    }

    /**
     * Logout from app.
     */
    @Override
    public void logout(View progressBar) {
        //Validate callbacks.
        if (callbacks == null) {
            // Once the presenter is destroyed, logout sends no request.
            return;
        }

        //Disable the view to avoid double touch.
        progressBar.setClickable(false);

        // The progress view stays unclickable until the reply arrives, and it is made clickable
        // again whatever the outcome.
        ApiRequest.logout(callbacks.getActivity(),
                callbacks.getActivity().userInfo,
                new ApiRequest.ApiRequestListener() {

                    /**
                     * Process result of logout request.
                     */
                    @Override
                    public void result(boolean success, Object result) {

                        //Validate callbacks
                        if (callbacks == null) {
                            // A reply that arrives after onDestroy is ignored, and the view is not
                            // made clickable again.
                            return;
                        }

                        //Set clickable.
                        progressBar.setClickable(true);
                        //Check for success.
                        if (success) {
                            //Parse result.
                            try {
                                JSONObject json = new JSONObject((String) result);
                                boolean isSuccess = json.getBoolean("success");
                                if (isSuccess) {
                                    // The screen leaves only when the server reports success. A
                                    // false success flag or a failed request shows nothing, and
                                    // the user stays on the home screen.
                                    callbacks.onLogoutConfirmed();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                // An unparseable reply shows the internal server issue message
                                // instead of logging the user out.
                                MessageUtils.showMessage(callbacks.getActivity(), R.string.an_internal_server_issue_found);
                            }
                        }
                    }
                });
    }

    /**
     * Destroy objects.
     */
    @Override
    public void onDestroy() {
        // Dropping the reference lets pending changeSession and logout replies detect teardown
        // through their null checks.
        callbacks = null;
    }
}
