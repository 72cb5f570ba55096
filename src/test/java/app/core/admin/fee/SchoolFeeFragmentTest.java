/*
 * Checks that a principal's fee page (menu 7) lists twelve monthly rows and draws a two-slice pie
 * with the session as its centre text. April's row is read through three text views joined into
 * one string. The pie's two slice values are compared exactly.
 */
package app.core.admin.fee;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;

import testutil.AppTest;

/** For school staff: the school's fee collection by month against what is expected. */
public class SchoolFeeFragmentTest extends AppTest {

    @Test
    public void principalSeesCollectedAgainstExpectedByMonth() {
        SchoolFeeFragment fees = (SchoolFeeFragment) openMenu(signIn("dps01", "principal", "principal123"), 7);
        RecyclerView rows = fees.getView().findViewById(R.id.attendanceList);
        // The list is filled asynchronously, so the test waits for all twelve months before
        // reading the first row.
        waitFor("months", () -> rows.getAdapter().getItemCount() == 12);
        View april = rows.findViewHolderForAdapterPosition(0).itemView;
        // Joining month, R.id.amount and R.id.paid with spaces lets one assert check the whole
        // April row: "April", then 10800, then 21600.
        assertEquals("April 10800 21600", text(april, R.id.month) + " " + text(april, R.id.amount) + " " + text(april, R.id.paid));
        PieChart chart = fees.getView().findViewById(R.id.chart);
        PieDataSet slices = chart.getData().getDataSet();
        // A delta of 0 makes these float comparisons exact; slice 0 must be 16800 and slice 1
        // 110400.
        assertEquals(16800f, slices.getEntryForIndex(0).getValue(), 0);
        assertEquals(110400f, slices.getEntryForIndex(1).getValue(), 0);
        assertEquals("2024-2025", chart.getCenterText().toString());
    }
}
