/*
 * Covers a class teacher taking attendance. open() signs in, goes through the attendance menu's
 * floating buttons and waits until the class list has loaded. Tests tap rows to change marks,
 * submit through the verify dialog, and wait for the server's toast. They then read the backend's
 * attendances records through marks(). Between them they check the child's calendar, replacing an
 * earlier day's marks, half-day leave, period-based schools, and a school with no periods.
 */
package com.zennolix.activities.taking_attendace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.MeasureSpec;

import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.attendance.AttendanceFragment;
import app.attendance.AttendanceReportTest;
import app.attendance.MonthlyAttendanceFragment;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.RobotoCalendarView;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import testutil.AppTest;

/** A class teacher marks the class from the attendance menu's button; the child's report shows it. */
public class TakeAttendanceByTeacherTest extends AppTest {

    /** The laid-out row of the list at this position. */
    public static View row(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 1080 by 6000 px forces the RecyclerView to build its
        // rows. findViewByPosition returns null for a row that has not been laid out.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The stored marks of this person on this date. */
    private List<JSONObject> marks(int userId, LocalDate date) {
        // Records are matched on user_id and on date as an ISO string, because LocalDate.toString
        // gives yyyy-MM-dd.
        return backend.store().select("attendances", a -> a.optInt("user_id") == userId && a.optString("date").equals(date.toString()));
    }

    private JSONObject mark(int userId) {
        // Takes today's first record and throws if there is none.
        return marks(userId, LocalDate.now()).get(0);
    }

    /** Signs in as the school's teacher and opens the attendance screen from the attendance menu's button. */
    private TakeAttendanceByTeacher open(String school, int students) {
        HomeScreen home = signIn(school, "teacher", "teacher123");
        openMenu(home, 2);
        // The first floating button has to be tapped before fbFab1, which opens the attendance
        // screen.
        home.findViewById(R.id.fbFab).performClick();
        home.findViewById(R.id.fbFab1).performClick();
        TakeAttendanceByTeacher take = next(home, TakeAttendanceByTeacher.class);
        waitFor("the class", () -> take.getStudents().size() == students);
        return take;
    }

    /** Verifies (checking the counts the dialog shows, when given) and submits, then waits for the server's answer. */
    private static void submit(TakeAttendanceByTeacher take, String counts, String answer) {
        take.findViewById(R.id.submit).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        // The counts are checked only when given; they are read from the verify dialog's toolbar
        // title.
        if (counts != null) assertEquals(counts, ((Toolbar) verify.findViewById(R.id.toolbar)).getTitle().toString());
        verify.findViewById(R.id.submit).performClick();
        // Submission counts as finished only when the latest toast shows exactly the expected
        // text.
        waitFor(answer, () -> answer.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void teacherMarksTheClassAndTheChildsReportShowsIt() throws Exception {
        TakeAttendanceByTeacher take = open("dps01", 3);
        int kabir = 0;
        while (!take.getStudents().get(kabir).getRollNo().equals("Kabir Gupta")) kabir++;
        // Tapping that row marks the pupil absent, which gives the counts Present-2, Absent-1,
        // Leave-0.
        row(take.findViewById(R.id.recyclerview), kabir).performClick();
        submit(take, "Present-2, Absent-1, Leave-0", "Attendance saved for 3 people");
        assertEquals("A", mark(303).getString("status"));
        assertEquals("P", mark(301).getString("status"));
        // After a successful save the submit button is hidden.
        assertEquals(View.GONE, take.findViewById(R.id.submit).getVisibility());

        AttendanceFragment report = (AttendanceFragment) openMenu(signIn("dps01", "parent2", "parent123"), 2);
        MonthlyAttendanceFragment month = (MonthlyAttendanceFragment) AttendanceReportTest.page(report, 0);
        RobotoCalendarView calendar = month.getView().findViewById(R.id.calendar);
        // A second parent's monthly calendar shows today's circle once the saved mark is read
        // back.
        waitFor("today marked", () -> calendar.getDayCircleImage(Calendar.getInstance()).getVisibility() == View.VISIBLE);
    }

    @Test
    public void editingAnEarlierDayReplacesItsMarks() throws Exception {
        TakeAttendanceByTeacher take = open("dps01", 3);
        LocalDate day = LocalDate.now().minusDays(1);
        while (marks(301, day).isEmpty() || !marks(301, day).get(0).getString("status").equals("P")) day = day.minusDays(1);
        take.findViewById(R.id.tvDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A past day loads read-only, and submit stays hidden until tvEdit is tapped.
        waitFor("the day's marks", () -> take.getStudents().size() == 3 && !take.isEditable());
        assertEquals(View.GONE, take.findViewById(R.id.submit).getVisibility());

        take.findViewById(R.id.tvEdit).performClick();
        row(take.findViewById(R.id.recyclerview), 0).performClick();
        submit(take, null, "Attendance saved for 3 people");
        // Only one record remains for that day, so the edit replaced the earlier mark instead of
        // adding a new one.
        assertEquals(1, marks(301, day).size());
        assertEquals("A", marks(301, day).get(0).getString("status"));
    }

    @Test
    public void aHalfDayLeaveIsListedAsHalfLeave() throws Exception {
        TakeAttendanceByTeacher take = open("dps01", 3);
        row(take.findViewById(R.id.recyclerview), 2).findViewById(R.id.ivOption).performClick();
        PopupMenu leaveTypes = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the listener with menu item 0 chooses that leave type for the third row. After
        // reopening, the row reads HL.
        shadowOf(leaveTypes).getOnMenuItemClickListener().onMenuItemClick(leaveTypes.getMenu().getItem(0));
        submit(take, "Present-2, Absent-0, Leave-1", "Attendance saved for 3 people");
        // Finishing and reopening makes the marks be read back from the server, not taken from the
        // screen's current state.
        take.finish();

        TakeAttendanceByTeacher again = open("dps01", 3);
        assertEquals("HL", text(row(again.findViewById(R.id.recyclerview), 2), R.id.status));
    }

    @Test
    public void aSchoolTakingAttendanceByPeriodMarksTheChosenPeriod() throws Exception {
        TakeAttendanceByTeacher take = open("dps02", 2);
        take.findViewById(R.id.examLay).performClick();
        AlertDialog periods = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the periods dialog is chosen; the asserted text and the stored time_slot_id 5
        // both come from that choice.
        periods.getListView().performItemClick(periods.getListView().getAdapter().getView(1, null, periods.getListView()), 1, 1);
        waitFor("the period's class", () -> take.getStudents().size() == 2);
        assertEquals("09:30 AM - 10:30 AM", text(take.getWindow().getDecorView(), R.id.tvExam));
        submit(take, "Present-2, Absent-0, Leave-0", "Attendance saved for 2 people");
        assertEquals(5, mark(311).getInt("time_slot_id"));
    }

    @Test
    public void withoutClassPeriodsTheScreenCloses() throws Exception {
        // Setting school_id to 0 on every dps02 period leaves that school with no periods.
        for (JSONObject period : backend.store().select("time_slots", t -> t.optInt("school_id") == 2)) period.put("school_id", 0);
        HomeScreen home = signIn("dps02", "teacher", "teacher123");
        openMenu(home, 2);
        home.findViewById(R.id.fbFab1).performClick();
        TakeAttendanceByTeacher take = next(home, TakeAttendanceByTeacher.class);
        // The screen closes itself and shows the time-slot-not-found toast.
        waitFor("closed", take::isFinishing);
        assertEquals(take.getString(R.string.time_slot_not_found), ShadowToast.getTextOfLatestToast());
    }
}
