/*
 * Checks the fee page (menu 7), which differs by role. A parent sees twelve monthly fee rows, a
 * payment history and a total. Ticking an unpaid month shows the pay button, and a refresh clears
 * it. A teacher sees each student's paid/due figures, adds a remark through one dialog and reads
 * it back through another, and can switch the month from a bottom sheet.
 */
package app.fees.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.remarks.dialog.AddRemarkDialog;
import app.remarks.dialog.FeeRemarkListDialog;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** Fees by role: the parent's own fees and the teacher's class report with remarks. */
public class FeeFragmentTest extends AppTest {

    @Test
    public void parentSeesTotalsFeeStructureAndPaymentHistory() {
        // For a parent, menu 7 opens FeeFragment; for a teacher, the same menu opens FeeFragment2.
        FeeFragment fees = (FeeFragment) openMenu(signIn("dps01", "parent", "parent123"), 7);
        LinearLayout structure = fees.getView().findViewById(R.id.feeStructureContainer);
        // The fee structure holds twelve rows, April first, so July is child 3.
        waitFor("fee rows", () -> structure.getChildCount() == 12);
        View april = structure.getChildAt(0), july = structure.getChildAt(3);
        // April's fine field reads "3500/0", and the next line shows it is marked paid.
        assertEquals("April 3500 3500/0", text(april, R.id.month) + " " + text(april, R.id.amount) + " " + text(april, R.id.fine));
        assertEquals(View.VISIBLE, april.findViewById(R.id.tvPaid).getVisibility());
        // July can still be ticked, so it is unpaid; the refresh test ticks it.
        assertEquals(View.VISIBLE, july.findViewById(R.id.cbSelect).getVisibility());

        LinearLayout history = fees.getView().findViewById(R.id.myPaymentContainer);
        // Two receipts; the first is the one dated 2024-06-08, and its balance field reads 13500.
        assertEquals(2, history.getChildCount());
        assertEquals("2024-06-08 / RCPT-1002", text(history.getChildAt(0), R.id.receiptDate));
        assertEquals("13500", text(history.getChildAt(0), R.id.tvBal));
        // The total is read from the viewpager's R.id.amount and is shown with one decimal place.
        assertEquals("Rs 13500.0", text(fees.getView().findViewById(R.id.viewpager), R.id.amount));
    }

    @Test
    public void refreshClearsTheTicksAndHidesPay() {
        FeeFragment fees = (FeeFragment) openMenu(signIn("dps01", "parent", "parent123"), 7);
        LinearLayout structure = fees.getView().findViewById(R.id.feeStructureContainer);
        waitFor("fee rows", () -> structure.getChildCount() == 12);
        View july = structure.getChildAt(3), pay = fees.getView().findViewById(R.id.btnPayFee);
        ((CheckBox) july.findViewById(R.id.cbSelect)).setChecked(true);
        assertEquals(View.VISIBLE, pay.getVisibility());
        fees.onRefresh();
        // Child 3 must be a new view, so the rows were rebuilt rather than left in place with
        // their ticks.
        waitFor("rows rebuilt", () -> structure.getChildCount() == 12 && structure.getChildAt(3) != july);
        // After the rebuild nothing is ticked, so the pay button is hidden again.
        assertEquals(View.GONE, pay.getVisibility());
    }

    @Test
    public void teacherSeesTheClassReportAndAddsARemark() {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        openMenu(home, 22); // the feedback page, made first, lists the same classes with "All Class"
        FeeFragment2 fees = (FeeFragment2) openMenu(home, 7);
        RecyclerView rows = fees.getView().findViewById(R.id.updates);
        // Three students in the teacher's class; Meera Iyer is at position 2.
        waitFor("students", () -> rows.getAdapter().getItemCount() == 3);
        View meera = rows.findViewHolderForAdapterPosition(2).itemView;
        // "0/20000" is Meera's fine field, whose click opens the add-remark dialog below.
        assertEquals("Meera Iyer 0/20000", text(meera, R.id.month) + " " + text(meera, R.id.fine));

        meera.findViewById(R.id.fine).performClick();
        // Idling commits the dialog's fragment transaction, so it can be found by its class-name
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        AddRemarkDialog add = (AddRemarkDialog) fees.getFragmentManager().findFragmentByTag(AddRemarkDialog.class.getName());
        ((TextView) add.getView().findViewById(R.id.inputRemark)).setText("Will pay next week");
        add.getView().findViewById(R.id.tvAdd).performClick();
        // The remark is posted asynchronously, so the test waits until the backend's fee_remarks
        // table has it.
        waitFor("remark stored", () -> backend.store().first("fee_remarks", "remarks", "Will pay next week") != null);

        meera.findViewById(R.id.ivShow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FeeRemarkListDialog list = (FeeRemarkListDialog) fees.getFragmentManager().findFragmentByTag(FeeRemarkListDialog.class.getName());
        ListView remarks = list.getView().findViewById(R.id.mRecyclerView);
        // The list shows two remarks, the new one at index 0 ahead of the seeded one.
        waitFor("remarks", () -> remarks.getAdapter() != null && remarks.getCount() == 2);
        assertEquals("Will pay next week", ((HashMap<?, ?>) remarks.getItemAtPosition(0)).get("remarks"));
    }

    @Test
    public void aMonthPickedShowsThatMonthsFigures() {
        FeeFragment2 fees = (FeeFragment2) openMenu(signIn("dps01", "teacher", "teacher123"), 7);
        RecyclerView rows = fees.getView().findViewById(R.id.updates);
        // Both the three students and the twelve months must be loaded before the month sheet is
        // opened.
        waitFor("students and months", () -> rows.getAdapter().getItemCount() == 3 && fees.getMonths().size() == 12);
        fees.getView().findViewById(R.id.tvFilter).performClick();
        ListView months = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        // Row 2 of the month sheet is June, as the filter label checked below confirms.
        months.performItemClick(null, 2, 2);
        // Meera's row becomes "0/1500" for June; the wait checks that exact text because the count
        // of three stays the same through the reload.
        waitFor("June", () -> rows.getAdapter().getItemCount() == 3 && rows.findViewHolderForAdapterPosition(2) != null
                && text(rows.findViewHolderForAdapterPosition(2).itemView, R.id.fine).equals("0/1500"));
        // The first student's June figures read "1500/0".
        assertEquals("1500/0", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.fine));
        assertEquals("June", text(fees.getView(), R.id.tvFilter));
    }
}
