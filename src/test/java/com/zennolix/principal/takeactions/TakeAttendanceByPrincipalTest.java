/*
 * markFirstAbsent signs in, opens the attendance menu and starts TakeAttendanceByPrincipal from a
 * floating button. It marks row 0 absent, confirms the count dialog and hands the result back to
 * HomeScreen. tab switches the pager and polls the child fragments for a page of the given type
 * and date with loaded rows, while mark reads a stored status straight from the backend. The tests
 * compare the student and staff tabs with those stored marks, for today and for a picked past day.
 */
package com.zennolix.principal.takeactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.attendance.AttendanceReportTest;
import app.attendance3.AttendanceFragment;
import app.attendance3.AttendanceFragment2;
import app.attendance3.SchoolAttendanceFragment;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.taking_attendace.TakeAttendanceByTeacherTest;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.principal.impli.AttendanceListView;

import java.time.LocalDate;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.AppTest;

/** The principal marks students or staff from the attendance menu's buttons; the day's counts show it. */
public class TakeAttendanceByPrincipalTest extends AppTest {

    /** Opens the principal's attendance menu, takes attendance of the button's kind marking the first person absent, and comes back. */
    private AttendanceFragment markFirstAbsent(int fab, int people, String counts) {
        // A null day keeps the screen's own date, so no picker is opened.
        return markFirstAbsent(fab, people, counts, null);
    }

    /** As above, for the day picked on the screen's date (null: today). */
    private AttendanceFragment markFirstAbsent(int fab, int people, String counts, LocalDate day) {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        AttendanceFragment tabs = (AttendanceFragment) openMenu(home, 2);
        ((ViewPager) tabs.getView().findViewById(R.id.mViewPager)).setCurrentItem(2); // from the STUDENTS tab
        // The main fab opens the buttons; fab is one of them, fbFab1 in the student test and
        // fbFab2 in the staff tests.
        home.findViewById(R.id.fbFab).performClick();
        home.findViewById(fab).performClick();
        // The intent is peeked rather than taken, because next consumes the started intent and
        // this copy is needed to hand the result back at the end.
        Intent request = shadowOf(home).peekNextStartedActivity();
        TakeAttendanceByPrincipal take = next(home, TakeAttendanceByPrincipal.class);
        waitFor("the list", () -> take.getUsers().size() == people);
        if (day != null) {
            take.findViewById(R.id.tvDate).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from 0, hence getMonthValue() - 1.
            picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the day's list", () -> take.getUsers().size() == people);
        }
        TakeAttendanceByTeacherTest.row(take.findViewById(R.id.recyclerview), 0).performClick();
        take.findViewById(R.id.submit).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        // With 3 people and row 0 tapped, the title reads "Present-2, Absent-1, Leave-0, NM-0", so
        // one tap turns a present row absent.
        assertEquals(counts, ((Toolbar) verify.findViewById(R.id.toolbar)).getTitle().toString());
        verify.findViewById(R.id.submit).performClick();
        waitFor("saved", () -> ("Attendance saved for " + people + " people").equals(ShadowToast.getTextOfLatestToast()));
        take.onBackPressed();
        // Back after saving must set RESULT_OK, and the home then receives it on the peeked
        // request, as the system would deliver it.
        assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        return tabs;
    }

    /** The tab's page for the date ("" for today) once its counts have loaded. */
    private static AttendanceListView tab(AttendanceFragment tabs, int position, Class<? extends Fragment> type, String date) {
        ((ViewPager) tabs.getView().findViewById(R.id.mViewPager)).setCurrentItem(position);
        // Idling lets the pager attach the page fragment before the poll looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-slot array is used because the lambda cannot assign a local variable.
        AttendanceListView[] page = new AttendanceListView[1];
        waitFor("counts", () -> {
            for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
                // Only an added fragment of the asked class and date that has rows counts, so a
                // stale or still-loading page is skipped; with several matches, the last one in
                // the manager's list wins.
                if (type.isInstance(f) && f.isAdded() && date.equals(((AttendanceListView) f).getAttendanceDate())
                        && !((AttendanceListView) f).getAttendanceList().isEmpty()) page[0] = (AttendanceListView) f;
            }
            return page[0] != null;
        });
        return page[0];
    }

    @Test
    public void principalMarksAClassAndTheStudentCountsShowIt() throws Exception {
        AttendanceFragment tabs = markFirstAbsent(R.id.fbFab1, 3, "Present-2, Absent-1, Leave-0, NM-0");
        // This is polled rather than asserted once, because the page may first show counts loaded
        // before the save, and each call of tab looks the page up afresh.
        waitFor("the marked counts", () -> "2".equals(tab(tabs, 2, AttendanceFragment2.class, "").getAttendanceList().get(0).get("p_count")));
        AttendanceListView students = tab(tabs, 2, AttendanceFragment2.class, "");
        HashMap<String, String> classRow = students.getAttendanceList().get(0);
        assertEquals("Class 5", classRow.get("class_name"));
        assertEquals("2", classRow.get("p_count"));
        assertEquals("1", classRow.get("a_count"));
        assertEquals("1", students.getTotalCounts().get("total_a_count"));
        // Reads the stored report straight from the backend; the last ATData entry's AT list must
        // hold today's date with status A and an empty reason.
        JSONArray months = AttendanceReportTest.get("attendances/viewV2/301?role_id=5&session_id=2").getJSONArray("ATData");
        assertTrue(months.getJSONObject(months.length() - 1).getJSONArray("AT").toString()
                .contains("{\"date\":\"" + LocalDate.now() + "\",\"reason\":\"\",\"status\":\"A\"}"));
    }

    @Test
    public void principalMarksTheStaffAndTheStaffListShowsIt() {
        AttendanceFragment tabs = markFirstAbsent(R.id.fbFab2, 4, "Present-3, Absent-1, Leave-0, NM-0");
        waitFor("the marked list", () -> "A".equals(tab(tabs, 1, SchoolAttendanceFragment.class, "").getAttendanceList().get(0).get("attendance_status")));
        AttendanceListView staff = tab(tabs, 1, SchoolAttendanceFragment.class, "");
        // The page lies where the pager scrolls for its tab (as on a resize), so it is not blank.
        ViewPager pager = tabs.getView().findViewById(R.id.mViewPager);
        assertEquals(pager.getWidth(), ((Fragment) staff).getView().getLeft());
        assertEquals("Anita", staff.getAttendanceList().get(0).get("first_name"));
        // Of four staff only row 0 is absent, so row 3 stays P and the present total is 3.
        assertEquals("P", staff.getAttendanceList().get(3).get("attendance_status"));
        assertEquals("3", staff.getTotalCounts().get("total_p_count"));
    }

    @Test
    public void staffAttendanceTakenForAPickedDayIsStoredForThatDay() {
        LocalDate day = LocalDate.now().minusDays(10); // the school's holiday: nobody is marked yet
        markFirstAbsent(R.id.fbFab2, 4, "Present-3, Absent-1, Leave-0, NM-0", day);
        // The mark lands on the picked day, not today: 101 is A and 102 is P on that day, while
        // 101 has no mark for today.
        assertEquals("A", mark(101, day));
        assertEquals("P", mark(102, day));
        assertEquals("", mark(101, LocalDate.now()));
    }

    @Test
    public void theStaffTabsShowTheChosenDaysCounts() {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        AttendanceFragment tabs = (AttendanceFragment) openMenu(home, 2);
        // With no stored attendances, mark would always return "" and the backward search below
        // would never stop.
        waitFor("the seeded days", () -> !backend.store().list("attendances").isEmpty());
        LocalDate day = LocalDate.now().minusDays(1);
        while (mark(101, day).isEmpty()) day = day.minusDays(1);
        shadowOf(home).clickMenuItem(R.id.calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LocalDate chosen = day;
        waitFor("the day's marks", () -> mark(101, chosen).equals(tab(tabs, 1, SchoolAttendanceFragment.class, chosen.toString())
                .getAttendanceList().get(0).get("attendance_status")));
        AttendanceListView staff = tab(tabs, 1, SchoolAttendanceFragment.class, day.toString());
        assertEquals(4, staff.getAttendanceList().size());
        assertEquals("Anita", staff.getAttendanceList().get(0).get("first_name"));
        assertEquals(mark(101, day), staff.getAttendanceList().get(0).get("attendance_status"));
    }

    /** The stored status of this person on this day, or "". */
    private String mark(int userId, LocalDate day) {
        // Takes the first matching row, or the empty string when none matches.
        return backend.store().select("attendances", a -> a.optInt("user_id") == userId && a.optString("date").equals(day.toString()))
                .stream().map(a -> a.optString("status")).findFirst().orElse("");
    }
}
