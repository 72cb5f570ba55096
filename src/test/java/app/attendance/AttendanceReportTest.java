/*
 * Checks a parent's attendance screen (menu 2) against the same figures fetched straight from the
 * test backend. get reads a JSON endpoint and returns its result object. page waits until the
 * pager has created both child fragments, then returns the monthly one for position 0 and the
 * yearly one otherwise. The first test compares every yearly row with the server's month report.
 * The second uses a school that records attendance by period: it switches the period and waits
 * until the yearly entries match that period's figures.
 */
package app.attendance;

import static org.junit.Assert.assertEquals;

import android.view.View;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** A parent's attendance menu shows the current child's report as the server has it. */
public class AttendanceReportTest extends AppTest {

    public static JSONObject get(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18080/" + path).openStream()) {
            // The backend wraps each payload in a "result" member, which this helper unwraps.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
        }
    }

    /** The page fragment the pager shows at this position. */
    public static Fragment page(AttendanceFragment host, int position) {
        ViewPager pager = host.getView().findViewById(R.id.pager);
        // Both pages must exist before the search starts, because the adapter can be set before
        // the fragments are added.
        waitFor("page " + position, () -> pager.getAdapter() != null && host.getChildFragmentManager().getFragments().size() >= 2);
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            // Any position other than 0 returns the yearly page.
            if (position == 0 ? f instanceof MonthlyAttendanceFragment : f instanceof YearlyAttendanceFragment) return f;
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void parentSeesTheChildsMonthlyAndYearlyReport() throws Exception {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        AttendanceFragment screen = (AttendanceFragment) openMenu(home, 2);
        JSONArray months = get("attendances/viewV2/301?role_id=5&session_id=2").getJSONObject("yearlyData").getJSONArray("monthReport");

        RecyclerView rows = page(screen, 1).getView().findViewById(R.id.attendanceList);
        waitFor("yearly rows", () -> rows.getAdapter().getItemCount() == months.length());
        // The list is laid out by hand 3000 pixels tall, so every month row is bound and
        // findViewByPosition does not return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        for (int i = 0; i < months.length(); i++) {
            View row = rows.getLayoutManager().findViewByPosition(i);
            assertEquals(months.getJSONObject(i).getString("month"), text(row, R.id.month));
            // The row shows the server's percentage with "%" appended.
            assertEquals(months.getJSONObject(i).getString("p_per") + "%", text(row, R.id.present));
            assertEquals(months.getJSONObject(i).getString("a_per") + "%", text(row, R.id.absent));
        }
    }

    @Test
    public void aParentOfASchoolTakingAttendanceByPeriodPicksThePeriod() throws Exception {
        HomeScreen home = signIn("dps02", "parent", "parent123");
        AttendanceFragment screen = (AttendanceFragment) openMenu(home, 2);
        View bar = screen.getView().findViewById(R.id.flTimeSlots);
        // The first period is shown before anything is picked.
        assertEquals("08:30 AM - 09:30 AM", text(bar, R.id.tvTimeSlot));
        // Called only to wait until both pages exist before the period is switched.
        page(screen, 1);
        bar.performClick();
        ListView periods = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        // Clicking position 1 picks the second period, as a tap would.
        periods.performItemClick(periods.getAdapter().getView(1, null, periods), 1, 1);
        assertEquals("09:30 AM - 10:30 AM", text(bar, R.id.tvTimeSlot));
        // The expected figures come from the same query with time_slot_id 5 added, for student
        // 311.
        JSONArray months = get("attendances/viewV2/311?role_id=5&time_slot_id=5&session_id=2").getJSONObject("yearlyData").getJSONArray("monthReport");
        waitFor("the second period's figures", () -> {
            for (int i = 0; i < months.length(); i++) {
                // Each month's hl_per must equal the half_leave value of the screen's yearly
                // entry. The wait retries until the sizes and all the values match.
                if (screen.getYearlyReport().getEntries().size() != months.length() || !months.optJSONObject(i).optString("hl_per")
                        .equals(screen.getYearlyReport().getEntries().get(i).get("half_leave"))) return false;
            }
            return true;
        });
    }
}
