package app.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

public class TimetableTest extends AppTest {

    /** The list of the day page that the pager shows first (Monday) once the week has loaded. */
    private static RecyclerView monday(TimetableFragment page) {
        ViewPager pager = page.getView().findViewById(R.id.viewpager);
        waitFor("week", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 7 && pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View day = pager.getChildAt(i);
            if (text(day, R.id.currentTimetable).equals("Mon")) return day.findViewById(R.id.timeTableList);
        }
        throw new AssertionError("no Monday page");
    }

    /** A parent sees the child's class week, a page a day, each period with its subject and teacher. */
    @Test
    public void parentSeesTheChildsWeek() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        RecyclerView periods = monday((TimetableFragment) openMenu(home, 17));
        waitFor("periods", () -> periods.getChildCount() == 3);
        assertEquals("08:00 AM - 09:00 AM", text(periods.getChildAt(0), R.id.tvTimeSlot));
        assertEquals("English", text(periods.getChildAt(0), R.id.tvSubject));
        assertEquals("Anita Verma", text(periods.getChildAt(0), R.id.tvName));
    }

    /** A teacher's week is her own periods, showing the class instead of the teacher. */
    @Test
    public void teacherSeesHerPeriodsWithTheirClasses() {
        HomeScreen home = signIn("dps01", "teacher2", "teacher123");
        RecyclerView periods = monday((TimetableFragment) openMenu(home, 17));
        waitFor("periods", () -> periods.getChildCount() > 0);
        assertEquals("Science", text(periods.getChildAt(0), R.id.tvSubject));
        assertEquals("Class 6-A", text(periods.getChildAt(0), R.id.tvName));
    }

    /** A principal picks the class from the sheet and the week of that class loads. */
    @Test
    public void principalPicksAClass() {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        TimetableFragment page = (TimetableFragment) openMenu(home, 17);
        monday(page);
        assertEquals("Class 5-A", text(page.getView(), R.id.tvFilter));
        page.getView().findViewById(R.id.tvFilter).performClick();
        ListView classes = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mBottomList);
        shadowOf(classes).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Class 5-B", text(page.getView(), R.id.tvFilter));
        RecyclerView periods = monday(page);
        waitFor("periods", () -> periods.getChildCount() > 0);
        assertEquals(3, periods.getAdapter().getItemCount());
        assertEquals("Mathematics", text(periods.getChildAt(0), R.id.tvSubject));
    }

    /** Back from a far menu, the timetable's rebuilt view shows the week again. */
    @Test
    public void weekShowsAgainAfterAFarMenu() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        TimetableFragment page = (TimetableFragment) openMenu(home, 17);
        monday(page);
        View first = page.getView();
        openMenu(home, 1);
        assertSame(page, openMenu(home, 17));
        assertNotSame(first, page.getView());
        RecyclerView periods = monday(page);
        waitFor("periods", () -> periods.getChildCount() == 3);
        assertEquals("English", text(periods.getChildAt(0), R.id.tvSubject));
    }
}
