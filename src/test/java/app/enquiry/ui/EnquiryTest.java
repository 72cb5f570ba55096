/*
 * Checks admission enquiries (menu 29) as a principal: adding one through the floating menu,
 * filtering by date range, posting follow-ups, scheduling and sending an SMS. Each test starts
 * with openEnquiries and then works through dialogs found with ShadowDialog.getLatestDialog. The
 * results are checked both in the UI and in the test backend's tables. clickRow forces a layout
 * because the list's row views exist only after measuring, and the main looper is idled after
 * clicks so posted work such as dialogs and toasts runs before the next check.
 */
package app.enquiry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.activities.addenquiry.AddEnquiry;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.AppTest;

/** Admission enquiries (menu 29): adding one, its follow-ups and messages to the enquirer. */
public class EnquiryTest extends AppTest {

    /**
     * All tests start here, so the list is known to have loaded at least one seeded enquiry before
     * any row is clicked.
     */
    private EnquiryFragment openEnquiries() {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        EnquiryFragment list = (EnquiryFragment) openMenu(home, 29);
        waitFor("enquiries", () -> list.getEnquiries().size() > 0);
        return list;
    }

    /** Clicks the row's icon of the enquiry list. */
    private static void clickRow(EnquiryFragment list, int position, int id) {
        RecyclerView rows = list.getView().findViewById(R.id.updates);
        // A RecyclerView in a test has no size until measured, and without view holders
        // findViewHolderForAdapterPosition returns null; a 1080x1920 layout creates the holders
        // for the first rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        // Runs the work the click posted to the main thread, so the dialog it opens is current
        // when the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the field, waits for its list (a bottom sheet) and picks the row. */
    private static void pick(AddEnquiry form, int field, int row) {
        // The previous dialog is kept so the wait can tell when the tap has opened a new one;
        // without it a stale sheet could be read.
        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(field).performClick();
        // The wait message names the field by its resource entry name, so a timeout says which
        // list never opened.
        waitFor("list of " + form.getResources().getResourceEntryName(field), () -> ShadowDialog.getLatestDialog() != before);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        // The row's view comes from the sheet's own adapter, and the row index is passed as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private List<JSONObject> rows(String table, String field, String value) {
        // optString gives a default for a missing field, and value.equals is called on the
        // argument, so a row without the field does not match a non-empty value.
        return backend.store().select(table, r -> value.equals(r.optString(field)));
    }

    @Test
    public void enquiryAddedWithTheAddButtonShowsInTheList() throws Exception {
        EnquiryFragment list = openEnquiries();
        HomeScreen home = list.getHomeScreen();
        // fbFab opens the floating menu and fbFab1 is its add choice, which starts the AddEnquiry
        // form.
        home.findViewById(R.id.fbFab).performClick();
        home.findViewById(R.id.fbFab1).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.fbFab1).getVisibility()); // the menu closes on its choice
        AddEnquiry form = next(home, AddEnquiry.class);
        // Picking purpose row 0 makes the student section visible, which the next line checks
        // before the child's name is typed into it.
        pick(form, R.id.enquiryPurpose, 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.studentLay).getVisibility());
        type(form, R.id.fName, "Meena Joshi");
        type(form, R.id.sName, "Ravi Joshi");
        type(form, R.id.gender, "Female");
        type(form, R.id.mobile, "9812345678");
        type(form, R.id.email, "meena@example.com");
        type(form, R.id.address, "7 Rose Lane");
        pick(form, R.id.classSection, 0);
        pick(form, R.id.enquiryType, 1);
        form.findViewById(R.id.submit).performClick();
        // Submission is asynchronous, so the test waits until exactly one stored enquiry has the
        // new name; a double submit would keep the count at 2 and time out.
        waitFor("enquiry stored", () -> rows("enquiries", "name", "Meena Joshi").size() == 1);

        JSONObject stored = rows("enquiries", "name", "Meena Joshi").get(0);
        assertEquals("Ravi Joshi", stored.getString("child_name"));
        assertEquals("Female", stored.getString("gender"));
        // The first class row is stored as class_section_id 1, and enquiry type row 1 (the second
        // row) is stored as "2".
        assertEquals(1, stored.getInt("class_section_id"));
        assertEquals("2", stored.getString("type"));
        // onRefresh reloads the list; the new enquiry comes first, with the seeded one making two,
        // and its class shows as "Class 5-A".
        list.onRefresh();
        waitFor("list refreshed", () -> list.getEnquiries().size() == 2);
        assertEquals("Meena Joshi", list.getEnquiries().get(0).get("name"));
        assertEquals("Class 5-A", list.getEnquiries().get(0).get("class_section"));

        // A date range ends on the day picked: the enquiry made three days ago is in it.
        home.findViewById(R.id.fbFab).performClick();
        // fbFab2 is the date-range choice of the same floating menu.
        home.findViewById(R.id.fbFab2).performClick();
        pickRange((AlertDialog) ShadowDialog.getLatestDialog(), 6, 3);
        // Only one enquiry, the seeded one from Rajesh Nair, falls in the picked range.
        waitFor("range", () -> list.getEnquiries().size() == 1);
        assertEquals("Rajesh Nair", list.getEnquiries().get(0).get("name"));
    }

    @Test
    public void formOpenedAgainLetsItsListsBePicked() {
        HomeScreen home = openEnquiries().getHomeScreen();
        // The form is opened twice because the pick lists must become clickable again on a second
        // opening, not only on the first.
        for (int opening = 1; opening <= 2; opening++) {
            home.findViewById(R.id.fbFab).performClick();
            home.findViewById(R.id.fbFab1).performClick();
            AddEnquiry form = next(home, AddEnquiry.class);
            for (int id : new int[]{R.id.classSection, R.id.enquiryPurpose, R.id.enquiryType, R.id.sourceType}) {
                // Each list field is polled separately, and the message names the field and the
                // opening that failed.
                waitFor(form.getResources().getResourceEntryName(id) + " clickable on opening " + opening,
                        () -> form.findViewById(id).isClickable());
            }
        }
    }

    @Test
    public void followUpPostedOnAnEnquiryShowsInItsHistory() {
        EnquiryFragment list = openEnquiries();
        clickRow(list, 0, R.id.ivFollowup);
        // The follow-up dialog loads its history asynchronously, so the wait needs both a dialog
        // and its mList view.
        waitFor("history", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mList) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView history = dialog.findViewById(R.id.mList);
        // One follow-up is seeded, so posting one more must bring the history to two.
        assertEquals(1, history.getCount());
        type(dialog, R.id.edtMsg, "Called back, visit on Monday");
        dialog.findViewById(R.id.tvSubmit).performClick();
        waitFor("follow-up added", () -> history.getCount() == 2);

        // startsWith is used because the row's text begins with the message and may carry more
        // after it.
        assertTrue(history.getItemAtPosition(1).toString().startsWith("Called back, visit on Monday"));
        // Exactly one stored talk has the text, so the post reached the backend once.
        assertEquals(1, rows("enquiry_talks", "text", "Called back, visit on Monday").size());
        dialog.dismiss();
        clickRow(list, 0, R.id.ivFollowup);
        // The wait needs a dialog other than the dismissed one, already showing both entries, so
        // the history is reloaded from the backend.
        waitFor("history again", () -> ShadowDialog.getLatestDialog() != dialog && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mList)).getCount() == 2);
        // The schedule takes a day from today on, whatever its day of the month, and no day before.
        Dialog again = ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Yesterday is before today, so the schedule must stay empty.
        day.add(Calendar.DATE, -1);
        assertEquals("", schedule(again, day));
        // One month after yesterday is a future day, so it is accepted and shown as yyyy-MM-dd;
        // this works whatever today's day of the month is.
        day.add(Calendar.MONTH, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime()), schedule(again, day));
    }

    @Test
    public void messageToTheEnquirerIsSent() {
        EnquiryFragment list = openEnquiries();
        clickRow(list, 0, R.id.ivSms);
        // The SMS choice opens a MaterialDialog with a text input; the positive button sends what
        // was typed.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Admission forms are ready.");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The message is stored in enquiry_sms along with the mobile number of the enquiry in row
        // 0, which the next line checks.
        waitFor("sent", () -> rows("enquiry_sms", "message", "Admission forms are ready.").size() == 1);
        assertEquals("9811122233", rows("enquiry_sms", "message", "Admission forms are ready.").get(0).optString("mobile_no"));
    }

    @Test
    public void blankFollowUpIsNotPosted() {
        EnquiryFragment list = openEnquiries();
        clickRow(list, 0, R.id.ivFollowup);
        waitFor("history", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mList) != null);
        // Text of spaces only counts as blank, so submitting it must be refused.
        type(ShadowDialog.getLatestDialog(), R.id.edtMsg, "   ");
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSubmit).performClick();
        // The toast is shown through the main looper, so it is idled before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.please_enter_i_talk_text), ShadowToast.getTextOfLatestToast());
        // The talks table still holds only its one seeded row, so nothing was posted.
        assertEquals(1, backend.store().list("enquiry_talks").size());
    }

    /** Picks the day on the schedule's calendar and gives the schedule's text. */
    private static String schedule(Dialog italk, Calendar day) {
        // Tapping the schedule field opens an AlertDialog with a calendar, which becomes the
        // latest dialog.
        italk.findViewById(R.id.tvSchedule).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((MaterialCalendarView) picker.findViewById(R.id.calendarView)).setSelectedDate(day);
        // Confirming with the positive button applies the selected day to the schedule field, and
        // the idle below lets that update run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The text is read from the follow-up dialog's content view; it stays empty if the day was
        // refused.
        return text(italk.findViewById(android.R.id.content), R.id.tvSchedule);
    }

    /**
     * Sets text directly on the dialog's view, skipping key events, so only the text value reaches
     * the code under test.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((android.widget.TextView) dialog.findViewById(id)).setText(text);
    }
}
