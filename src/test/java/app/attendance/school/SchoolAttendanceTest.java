/*
 * Checks that a CEO's attendance menu shows one row per month for the selected school's students,
 * with the same month name and present percentage as the backend. The test signs in, opens menu 2
 * and reads the expected months from the same list endpoint the app calls. It then searches the
 * month tabs' nested fragments for the student page and compares each row with the backend's entry
 * at the same index.
 */
package app.attendance.school;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.attendance.AttendanceReportTest;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.taking_attendace.TakeAttendanceByTeacherTest;
import com.zennolix.cmmpsDujana.R;

import org.json.JSONArray;
import org.junit.Test;

import testutil.AppTest;

/** The CEO's attendance menu shows the selected school's students month by month. */
public class SchoolAttendanceTest extends AppTest {

    @Test
    public void ceoSeesTheSchoolsStudentsByMonth() throws Exception {
        HomeScreen home = signIn("ceodps01", "ceo", "ceo123");
        Fragment tabs = openMenu(home, 2);
        JSONArray months = AttendanceReportTest.get("v1/attendances/listv2.json?role_id=6&session_id=2").getJSONArray("lists");
        // A one-element array holds the found page because a lambda may only capture effectively
        // final locals, and the array lets the wait assign it.
        SchoolAttendanceFragment[] students = new SchoolAttendanceFragment[1];
        waitFor("students page", () -> {
            for (Fragment month : tabs.getChildFragmentManager().getFragments()) {
                if (!(month instanceof StaffStudentFragment)) continue;
                for (Fragment f : month.getChildFragmentManager().getFragments()) {
                    // Among the nested pages, only the one whose "type" argument is 6 is taken,
                    // the same number the request above sends as role_id.
                    if (f instanceof SchoolAttendanceFragment && f.getArguments().getInt("type") == 6) students[0] = (SchoolAttendanceFragment) f;
                }
            }
            // The wait ends only once that page exists and has loaded as many records as the
            // backend has months, so the row checks below do not race the load.
            return students[0] != null && students[0].getRecords().size() == months.length();
        });
        RecyclerView rows = students[0].getView().findViewById(R.id.attendanceList);
        for (int i = 0; i < months.length(); i++) {
            View row = TakeAttendanceByTeacherTest.row(rows, i);
            assertEquals(months.getJSONObject(i).getString("month"), text(row, R.id.month));
            assertEquals(months.getJSONObject(i).getString("p_per"), text(row, R.id.present));
        }
    }
}
