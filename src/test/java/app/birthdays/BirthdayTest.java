/*
 * Gives three students a birthday today and checks that a teacher's birthday page (menu 26) lists
 * only the two in her classes, in order, with name and class.
 */
package app.birthdays;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import java.time.LocalDate;

import org.junit.Test;

import testutil.AppTest;

public class BirthdayTest extends AppTest {

    /** A teacher sees today's birthdays in the classes she teaches (5-A and 6-A), not in 5-B. */
    @Test
    public void teacherSeesTodaysBirthdaysOfHerClasses() throws Exception {
        // LocalDate.toString is yyyy-MM-dd, so substring(4) keeps "-MM-dd"; for "2025-03-07" that
        // is "-03-07", and the stored date "2014-03-07" falls on today.
        String today = LocalDate.now().toString().substring(4);
        // Three seeded students get today's birthday, but the list must show only two, so the
        // class filter is what the count of 2 tests.
        for (int id : new int[]{301, 302, 305}) backend.store().find("students", id).put("dob", "2014" + today);
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        BirthdayFragment page = (BirthdayFragment) openMenu(home, 26);
        RecyclerView list = page.getView().findViewById(R.id.updates);
        waitFor("birthdays", () -> list.getChildCount() == 2);
        assertEquals("Aarav Sharma", text(list.getChildAt(0), R.id.tvName));
        assertEquals("Class 5-A", text(list.getChildAt(0), R.id.tvClassSection));
        assertEquals("Isha Sharma", text(list.getChildAt(1), R.id.tvName));
    }
}
