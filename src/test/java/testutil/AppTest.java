package testutil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.prefs.UserPreferences;

import backend.Backend;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.ApiClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against the backend replacement started in-process on the port
 * of the app's base URL, with the app's static state cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        for (String name : new String[]{"app.prefs.UserPreferences#instance", "com.zennolix.common.StudentCache#instance",
                "com.zennolix.common.SchoolCache#instance", "com.zennolix.common.ClassSectionCache#instance",
                "com.zennolix.common.TimeSlotCache#instance", "app.util.ItemRepository#instance",
                "androidx.localbroadcastmanager.content.LocalBroadcastManager#mInstance"}) {
            String[] parts = name.split("#");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The app's base URL names port 18080; -Dbackend.port lets parallel runs on one machine use others.
        int port = Integer.getInteger("backend.port", 18080);
        backend = Backend.start(port);
        ApiClient.baseUrl = "http://127.0.0.1:" + port + "/";
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signs in through the Login screen and returns the HomeScreen it opened. */
    public HomeScreen signIn(String school, String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.etSchoolCode, school);
        type(login, R.id.etUserName, user);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("HomeScreen", () -> shadowOf(login).peekNextStartedActivity() != null);
        HomeScreen home = next(login, HomeScreen.class);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Shows the tab of the menu with this id and returns its fragment. */
    public static Fragment openMenu(HomeScreen home, int menuId) {
        int index = -1;
        for (int i = 0; i < home.getCategories().size(); i++) {
            if (home.getCategories().get(i).id == menuId) index = i;
        }
        if (index < 0) fail("no menu " + menuId);
        home.setCurrentPage(index);
        shadowOf(Looper.getMainLooper()).idle();
        String tag = "android:switcher:" + R.id.viewPager + ":" + index;
        Fragment page = home.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("page of menu " + menuId, page);
        return page;
    }

    /** Taps the side menu's row with this name. */
    public static void clickSideMenu(HomeScreen home, String name) {
        RecyclerView nav = home.findViewById(R.id.rvSideNav);
        for (int i = 0; i < home.getNavCategories().size(); i++) {
            if (home.getNavCategories().get(i).getName().equals(name)) {
                nav.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                nav.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no side menu " + name);
    }

    /** Whether the activity's window takes touches, that is, its events are not disabled. */
    public static boolean touchable(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** The text of a TextView found in the view tree, by id. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the two days, so many days ago, on the dialog's range calendar as a user does, and confirms. */
    public static void pickRange(AlertDialog dialog, int fromDaysAgo, int toDaysAgo) throws Exception {
        Method tap = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
        tap.setAccessible(true);
        for (int ago : new int[]{fromDaysAgo, toDaysAgo}) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, -ago);
            tap.invoke(dialog.findViewById(R.id.calendarView), CalendarDay.from(day), true);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    public static UserPreferences prefs(Activity activity) {
        return UserPreferences.getInstance(activity);
    }
}
