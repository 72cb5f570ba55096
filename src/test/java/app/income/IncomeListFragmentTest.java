/*
 * Checks a principal's income page (menu 5): the first tab lists income heads by month with a pie,
 * and one month can be picked from a bottom sheet. Seeded income is dated relative to today, so
 * the expected month name is worked out at run time from 35 days back. After the pick, only that
 * month's two heads stay in the list and the pie. The class runs on a tall h800dp screen.
 */
package app.income;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.zennolix.cmmpsDujana.R;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** Income: month-wise heads with their pie, narrowed to one month from the sheet. */
@Config(qualifiers = "h800dp")
public class IncomeListFragmentTest extends AppTest {

    @Test
    public void principalSeesIncomeByHeadAndMonth() {
        Fragment tabs = openMenu(signIn("dps01", "principal", "principal123"), 5);
        // Menu 5 opens a tab host, and its first child fragment is the month-wise income list.
        IncomeListFragment monthWise = (IncomeListFragment) tabs.getChildFragmentManager().getFragments().get(0);
        RecyclerView rows = monthWise.getView().findViewById(R.id.attendanceList);
        PieChart chart = monthWise.getView().findViewById(R.id.chart);
        // Four heads give four rows and four pie slices.
        waitFor("income", () -> rows.getAdapter().getItemCount() == 4);
        assertEquals(4, chart.getData().getDataSet().getEntryCount());
        // Seeded rows are dated relative to today: two heads 35 days ago, two today and yesterday.
        LocalDate earlier = LocalDate.now().minusDays(35);
        // The month is named in English in full, such as "March", to match the row and the filter
        // label.
        String month = earlier.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        // The first row is the tuition fee of 184000, dated in the earlier month.
        assertEquals("Tuition fee 184000 " + month, text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.month) + " "
                + text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.present) + " "
                + text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.leave));

        monthWise.getView().findViewById(R.id.tvFilter).performClick();
        ListView months = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        // The sheet position equals the month number; if the seeded rows fell in March, position 3
        // would be clicked.
        months.performItemClick(null, earlier.getMonthValue(), earlier.getMonthValue());
        // Only the two heads from that month stay, and the pie drops to two slices.
        waitFor(month, () -> rows.getAdapter().getItemCount() == 2);
        assertEquals(month, text(monthWise.getView(), R.id.tvFilter));
        assertEquals(2, chart.getData().getDataSet().getEntryCount());
    }
}
