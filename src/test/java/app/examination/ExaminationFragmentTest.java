/*
 * Checks the exam schedule page (menu 15): one tab per exam, and the first row of the shown tab's
 * table. A parent gets the child's class with the class filter hidden. A principal starts on Class
 * 5-A and can pick another class from a bottom sheet, after which tabs and table reload. firstRow
 * lays out the table of the current page so its first row can be read as "subject date time".
 */
package app.examination;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** The exam schedule, one tab per exam, for the child's class or a chosen class. */
public class ExaminationFragmentTest extends AppTest {

    /** The first row of the shown exam's table, as "subject date time". */
    private static String firstRow(ExaminationFragment fragment) {
        ViewPager pager = fragment.getView().findViewById(R.id.viewpager);
        // The pager child at the current index is taken as the page on screen.
        View page = pager.getChildAt(pager.getCurrentItem());
        RecyclerView table = page.findViewById(R.id.examTableList);
        // Measuring and laying out the table creates its view holders; without this the holder for
        // position 0 would be null.
        table.measure(0, 0);
        table.layout(0, 0, 1000, 1000);
        View row = table.findViewHolderForAdapterPosition(0).itemView;
        return text(row, R.id.subject) + " " + text(row, R.id.date) + " " + text(row, R.id.time);
    }

    @Test
    public void parentSeesTheChildsExamsOneTabEach() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        ExaminationFragment fragment = (ExaminationFragment) openMenu(home, 15);
        TabLayout tabs = fragment.getView().findViewById(R.id.tabLayout);
        // Two exams give two tabs, "Unit Test 1" and then "Half Yearly", in the backend's order.
        waitFor("schedule", () -> tabs.getTabCount() == 2);
        assertEquals("Unit Test 1", tabs.getTabAt(0).getText().toString());
        assertEquals("Half Yearly", tabs.getTabAt(1).getText().toString());
        assertEquals("English 2024-07-15 09:00 AM - 10:00 AM", firstRow(fragment));
        // A parent's schedule has no class choice, so the filter is GONE.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.tvFilter).getVisibility());
    }

    @Test
    public void principalChoosesTheClassAndTheScheduleFollows() {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        ExaminationFragment fragment = (ExaminationFragment) openMenu(home, 15);
        TabLayout tabs = fragment.getView().findViewById(R.id.tabLayout);
        waitFor("schedule of the first class", () -> tabs.getTabCount() == 2);
        // Before any choice the principal's filter shows the first class, Class 5-A.
        assertEquals("Class 5-A", text(fragment.getView(), R.id.tvFilter));

        fragment.getView().findViewById(R.id.tvFilter).performClick();
        ListView classes = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mBottomList);
        // Row 2 of the class sheet is Class 6-A, whose schedule has one exam.
        classes.performItemClick(null, 2, 2);
        // The tab count alone could match mid-reload, so the wait also needs the refresh spinner
        // to have stopped.
        waitFor("schedule of Class 6-A", () -> tabs.getTabCount() == 1 && !fragment.getSwipeRefreshLayout().isRefreshing());
        // Idling lets posted updates run, so the filter label and the new table are current before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Class 6-A", text(fragment.getView(), R.id.tvFilter));
        assertEquals("Social Studies 2024-07-18 09:00 AM - 10:00 AM", firstRow(fragment));
    }
}
