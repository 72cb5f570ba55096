/*
 * Checks a principal's expenses page (menu 6): three expenses newest first, each row with name,
 * amount and date, and a three-slice pie. Picking a date 35 days back narrows the list to that
 * date's single expense. A tall h800dp screen is configured for the whole class so the list and
 * chart get room to lay out.
 */
package app.expense;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.PieChart;
import com.zennolix.cmmpsDujana.R;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** Expenses: the school's expenses newest first with their pie, narrowed to one date. */
@Config(qualifiers = "h800dp")
public class ExpenseFragmentTest extends AppTest {

    @Test
    public void principalSeesExpensesAndFiltersThemByDate() {
        ExpenseFragment expense = (ExpenseFragment) openMenu(signIn("dps01", "principal", "principal123"), 6);
        RecyclerView rows = expense.getView().findViewById(R.id.attendanceList);
        PieChart chart = expense.getView().findViewById(R.id.chart);
        // The expenses load asynchronously, so the test waits for all three rows before reading
        // the first.
        waitFor("expenses", () -> rows.getAdapter().getItemCount() == 3);
        // The newest row is dated today, so the expected text is built from LocalDate.now() and
        // holds on any run day.
        assertEquals("Stationery 7600 " + LocalDate.now(), text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.month) + " "
                + text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.present) + " "
                + text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.leave));
        // One pie slice per expense: three entries.
        assertEquals(3, chart.getData().getDataSet().getEntryCount());

        expense.getView().findViewById(R.id.tvFilter).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The seeded "Salaries" expense is dated 35 days back, the date this filter targets.
        LocalDate earlier = LocalDate.now().minusDays(35);
        // DatePickerDialog months are 0-based while getMonthValue is 1-based, hence the minus 1;
        // for March, 3 becomes 2.
        picker.updateDate(earlier.getYear(), earlier.getMonthValue() - 1, earlier.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date is applied after the button click through the main looper, so it is idled
        // before waiting for the reload.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("one date", () -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Salaries", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.month));
    }
}
