/*
 * Starts the app from SplashScreen and Login and checks account jobs against the stub backend:
 * sign-in, refused sign-in, password reset and change, logout, the session and child pickers, a
 * school switch, a forced update and push notifications. Each test signs in through AppTest or
 * drives Login directly, acts on views or dialogs, then checks the preferences read through prefs
 * and the records in the backend store. Results arrive after asynchronous calls, so the tests poll
 * for toasts, started activities or stored values.
 */
package com.zennolix.activities.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.zennolix.activities.SplashScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.activities.password.ChangePassword;
import com.zennolix.activities.updation.UpdateActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.notification.UDTFirebaseMessagingService;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.AppTest;

/** The app's start and the account jobs, from the launcher on. */
public class StartAndAccountTest extends AppTest {

    /**
     * performItemClick needs the row's view, so it is built from the adapter for the index.
     */
    private void choose(int index) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    @Test
    public void splashOpensLoginThenHomeOnceSignedIn() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Three seconds of looper time let the splash delay run out; with no user stored it starts
        // Login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        // Once user id 101 is stored, the next splash starts HomeScreen instead.
        assertEquals(101, prefs(home).getUserId());
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HomeScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInStoresTheSessionAndBuildsTheRolesTabs() throws Exception {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        JSONObject user = backend.store().first("users", "user_name", "parent");
        // Every menu but the shop (32, second, a screen of its own) is a tab; the side menu lists
        // all and two rows more, and its row after the shop's opens the second tab.
        assertEquals(user.getJSONArray("menus").length() - 1, home.getCategories().size());
        assertEquals(user.getJSONArray("menus").length() + 2, home.getNavCategories().size());
        clickSideMenu(home, "Attendance");
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        // Role 5 is the parent's role; the credentials, the student list and the session list are
        // kept in preferences.
        assertEquals(5, prefs(home).getRoleId());
        assertEquals("parent", prefs(home).getUsername());
        assertEquals("parent123", prefs(home).getPassword());
        // The student list is stored as JSON text, checked here by its student_id key.
        assertTrue(prefs(home).getStudentList().contains("student_id"));
        assertFalse(prefs(home).getSessions().equals("[]"));
    }

    @Test
    public void wrongPasswordOrUnknownSchoolIsRefused() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.etSchoolCode, "dps01");
        type(login, R.id.etUserName, "teacher");
        type(login, R.id.etPassword, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // Waits for any toast, then checks the exact wording; user id stays 0, so nothing was
        // stored.
        waitFor("message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs(login).getUserId());

        // An unknown school code shows the internet error message, not the credentials message.
        type(login, R.id.etSchoolCode, "abc99");
        type(login, R.id.etPassword, "teacher123");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("refusal", () -> login.getString(R.string.internet_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, prefs(login).getUserId());
    }

    @Test
    public void forgotPasswordSetsANewOneAndFillsTheForm() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.tvForgotPassword).performClick();
        type(login, R.id.schoolCode, "zzz77");
        type(login, R.id.username, "principal");
        login.findViewById(R.id.forgot).performClick();
        waitFor("unregistered", () -> "School is not registered with EduPortal.Please contact with  School."
                .equals(ShadowToast.getTextOfLatestToast()));
        // A refused reset sends no SMS, so the sms collection stays empty.
        assertTrue(backend.store().list("sms").isEmpty());
        type(login, R.id.schoolCode, "dps01");
        type(login, R.id.username, "teacher");
        login.findViewById(R.id.forgot).performClick();
        waitFor("OTP step", () -> login.findViewById(R.id.otp).isShown());
        // The OTP is taken from the user's record in the store, as if it had come by SMS.
        type(login, R.id.otp, backend.store().first("users", "user_name", "teacher").getString("otp"));
        type(login, R.id.password, "fresh99");
        type(login, R.id.confirmPassword, "fresh99");
        login.findViewById(R.id.changePassword).performClick();
        // After the change, the new password is put into the login form.
        waitFor("form filled", () -> text(login.getWindow().getDecorView(), R.id.etPassword).equals("fresh99"));
        // A second reset can still go back from its OTP step.
        login.findViewById(R.id.tvForgotPassword).performClick();
        login.findViewById(R.id.forgot).performClick();
        waitFor("OTP step again", () -> login.findViewById(R.id.otp).isShown());
        // The OTP step of a second reset keeps tvBack clickable.
        assertTrue(login.findViewById(R.id.tvBack).isClickable());
        // Signing in with the filled form starts an activity, awaited as HomeScreen.
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("HomeScreen", () -> shadowOf(login).peekNextStartedActivity() != null);
    }

    @Test
    public void changePasswordFromTheSideMenu() throws Exception {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        clickSideMenu(home, "Change Password");
        ChangePassword change = next(home, ChangePassword.class);
        ArrayList<View> root = new ArrayList<>();
        change.getWindow().getDecorView().findViewsWithText(root, "Root", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(root.isEmpty());
        // All three password fields mask their input.
        for (int id : new int[]{R.id.tvCurrentPWD, R.id.tvNewPWD, R.id.tvConfirmPWD}) {
            assertTrue(((TextView) change.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod);
        }
        type(change, R.id.tvCurrentPWD, "principal123");
        type(change, R.id.tvNewPWD, "better1");
        type(change, R.id.tvConfirmPWD, "better1");
        change.findViewById(R.id.tvChangePassword).performClick();
        // The new password is stored both in preferences and in the backend user record.
        waitFor("saved", () -> "better1".equals(prefs(change).getPassword()));
        assertEquals("better1", backend.store().first("users", "user_name", "principal").getString("password"));
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        clickSideMenu(home, "Logout");
        waitFor("Login", () -> shadowOf(home).peekNextStartedActivity() != null);
        next(home, Login.class);
        // Logout sets the stored user id back to 0.
        assertEquals(0, prefs(home).getUserId());
    }

    @Test
    public void sessionAndChildPickersChangeWhatTheAppReads() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        // The switch label shows the parent's first child; picker item 1 is the second child.
        assertEquals("Student: Aarav Sharma", text(home.getWindow().getDecorView(), R.id.tvSwitch));
        home.findViewById(R.id.tvSwitch).performClick();
        assertEquals("Isha Sharma", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1));
        choose(1);
        assertEquals(1, prefs(home).getSelectedIndex());
        // Picking a child starts HomeScreen again; on that screen, session row 0 stores session id
        // 1 and restarts too.
        HomeScreen again = next(home, HomeScreen.class);
        again.findViewById(R.id.tvSession).performClick();
        choose(0);
        waitFor("restart", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(1, prefs(again).getSessionId());
    }

    @Test
    public void ceoSwitchesSchool() {
        // A CEO account gets a school picker under the same tvSwitch.
        HomeScreen home = signIn("ceodps01", "ceo", "ceo123");
        home.findViewById(R.id.tvSwitch).performClick();
        choose(1);
        assertEquals(1, prefs(home).getSelectedIndex());
    }

    @Test
    public void tooOldAVersionOpensTheUpdateScreenOnReturn() throws Exception {
        signIn("dps01", "teacher", "teacher123");
        ActivityController<ChangePassword> screen = Robolectric.buildActivity(ChangePassword.class).setup();
        // The screen is stopped, the server's minimum version code raised to 1000, and start and
        // resume then run the check on return.
        screen.pause().stop();
        backend.store().object("app").put("min_version_code", 1000);
        screen.start().resume();
        waitFor("update", () -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        Intent update = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // Error code 112 is what the update intent carries for a version below the minimum.
        assertEquals(112, update.getIntExtra("error_code", 0));
        UpdateActivity forced = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        assertEquals("Update", text(forced.getWindow().getDecorView(), R.id.tvDone));
        // With a forced update only the Update button is shown, without a cancel.
        assertFalse(forced.findViewById(R.id.tvCancel).isShown());
    }

    @Test
    public void pushShowsANotificationThatOpensHomeAndANewTokenIsStored() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        UDTFirebaseMessagingService service = Robolectric.setupService(UDTFirebaseMessagingService.class);
        // A type 4 push with a title and subtitle posts exactly one notification.
        service.onMessageReceived(new RemoteMessage.Builder("p@push").addData("type", "4").addData("title", "Message")
                .addData("sub_title", "Bring the science notebook").build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The notification's saved intent targets HomeScreen; a HomeScreen built from it opens the
        // tab whose category id is 19.
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(HomeScreen.class.getName(), open.getComponent().getClassName());
        HomeScreen opened = Robolectric.buildActivity(HomeScreen.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int page = ((androidx.viewpager.widget.ViewPager) opened.findViewById(R.id.viewPager)).getCurrentItem();
        assertEquals(19, opened.getCategories().get(page).id);
        // The tab bar marks the opened tab and has it in view.
        TabLayout bar = opened.findViewById(R.id.tabLayout);
        View tab = bar.getTabAt(page).view;
        assertTrue(tab.isSelected());
        // The selected tab's left and right edges must lie inside the bar's scrolled window.
        assertTrue(tab.getLeft() >= bar.getScrollX() && tab.getRight() <= bar.getScrollX() + bar.getWidth());

        // onNewToken stores the token in preferences, read here through the home screen.
        service.onNewToken("token-1");
        assertEquals("token-1", prefs(home).getDeviceToken());
        assertNotNull(home);
    }
}
