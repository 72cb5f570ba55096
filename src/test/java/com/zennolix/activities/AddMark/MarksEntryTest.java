/*
 * Covers mark entry in AddStudentMark. openMarkEntry signs a teacher in, taps the first class in
 * the Marks list and waits for the new screen's students. row lays out a RecyclerView so the view
 * at a position can be read. Marks are entered in the row fields and confirmed through the submit
 * dialog, and the tests read the stored exam_marks and student_skills rows through stored(). The
 * first test then resets the shared caches and signs in as the parent to see the same marks and
 * skill in the results pager.
 */
package com.zennolix.activities.AddMark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.StudentCache;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.AppTest;
import ui.result.ResultFragment;
import ui.result.SpecificationListFragment;

/** A teacher enters marks and skills, and the parent sees them in the child's results. */
public class MarksEntryTest extends AppTest {

    /**
     * Measures and lays out the list by hand so findViewHolderForAdapterPosition has a bound view
     * for the position; a position that does not fit in the 4000 px height gets none.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens mark entry for the teacher's first class from the Marks menu. */
    private AddStudentMark openMarkEntry(String user, String password) {
        HomeScreen home = signIn("dps01", user, password);
        SpecificationListFragment classes = (SpecificationListFragment) openMenu(home, 16);
        row(classes.getView().findViewById(R.id.updates), 0).performClick();
        // Waits until the click has recorded a started activity, which next then returns as the
        // AddStudentMark screen.
        waitFor("mark entry", () -> shadowOf(home).peekNextStartedActivity() != null);
        AddStudentMark marks = next(home, AddStudentMark.class);
        waitFor("students", () -> marks.findViewById(R.id.mLProgressBar).getVisibility() == View.GONE);
        return marks;
    }

    private List<JSONObject> stored(String table, int student) {
        return backend.store().select(table, r -> r.optInt("student_session_id") == student);
    }

    @Test
    public void teacherEntersMarksAndSkillsAndTheParentSeesThem() throws Exception {
        AddStudentMark marks = openMarkEntry("teacher", "teacher123");
        assertEquals("Class 5-A, English", marks.getSupportActionBar().getTitle().toString());
        RecyclerView list = marks.findViewById(R.id.recyclerview);
        assertEquals(3, list.getAdapter().getItemCount());
        View aarav = row(list, 0);
        assertEquals("Aarav Sharma", ((TextView) aarav.findViewById(R.id.name)).getText().toString());
        // cbGrade is ticked before any typing, and the row is fetched again so the mark and grade
        // go into the view the list holds for position 0 after the toggle.
        marks.findViewById(R.id.cbGrade).performClick();
        aarav = row(list, 0);
        ((TextView) aarav.findViewById(R.id.mark)).setText("22");
        ((TextView) aarav.findViewById(R.id.grade)).setText("A");
        marks.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits on the stored row for student_session_id 301, under which Aarav's entry is stored;
        // the mark 22 is expected with grade A and exam category 1.
        waitFor("marks stored", () -> !stored("exam_marks", 301).isEmpty());
        JSONObject mark = stored("exam_marks", 301).get(0);
        assertEquals(22.0, mark.getDouble("obtained_mark"), 0);
        assertEquals("A", mark.getString("obtained_grade"));
        assertEquals(1, mark.getInt("exam_category_id"));

        // Submitting reloads the student list, and the skill button is used only after all three
        // students are back.
        waitFor("list reloaded", () -> marks.getStudents().size() == 3);
        row(list, 0).findViewById(R.id.tvExamSkill).performClick();
        // The skills dialog joins the fragment manager asynchronously; idling afterwards lets it
        // build its view before its list is read.
        waitFor("skills dialog", () -> marks.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExamSkillUpdateDialog));
        shadowOf(Looper.getMainLooper()).idle();
        ExamSkillUpdateDialog skills = (ExamSkillUpdateDialog) marks.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ExamSkillUpdateDialog).findFirst().get();
        RecyclerView skillList = skills.getView().findViewById(R.id.mRecyclerView);
        ((TextView) row(skillList, 0).findViewById(R.id.inputBox)).setText("B");
        skills.getView().findViewById(R.id.tvUpdate).performClick();
        waitFor("skill stored", () -> !stored("student_skills", 301).isEmpty());
        assertEquals("B", stored("student_skills", 301).get(0).getString("obtained_grade"));
        // Closed with its back arrow before the reply, the dialog still gives the screen back.
        row(list, 0).findViewById(R.id.tvExamSkill).performClick();
        // Excluding the first dialog instance picks the newly opened one, because the earlier one
        // may still be listed.
        waitFor("skills dialog again", () -> marks.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ExamSkillUpdateDialog && f != skills));
        shadowOf(Looper.getMainLooper()).idle();
        View again = marks.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ExamSkillUpdateDialog && f != skills).findFirst().get().getView();
        // Update is tapped with the back arrow right after it, before the reply arrives; touchable
        // then checks that the screen takes input again.
        again.findViewById(R.id.tvUpdate).performClick();
        again.findViewById(R.id.ivBack).performClick();
        waitFor("screen usable", () -> touchable(marks));

        // The parent signs in on a fresh start of the app.
        StudentCache.reset();
        // Both caches are reset so the parent's sign-in starts as on a fresh app start, without
        // the teacher's cached students and sections.
        ClassSectionCache.reset();
        HomeScreen home = signIn("dps01", "parent", "parent123");
        ResultFragment results = (ResultFragment) openMenu(home, 16);
        // Two records: the exam results on page 0 and the skills on page 1.
        waitFor("results", () -> results.getMarkRecords().size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unit Test 1", text(results.getView(), R.id.currentResult));
        ViewPager pages = results.getView().findViewById(R.id.viewpager);
        View english = row(pages.getChildAt(0).findViewById(R.id.resultList), 0);
        // 22 out of the exam's maximum of 25, the same limit that refuses 26 in
        // aMarkAboveTheExamsMaximumIsRefusedInTheRow.
        assertEquals("English 22/25 A", text(english, R.id.subject) + " " + text(english, R.id.marks) + " " + text(english, R.id.grade));
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Skills", text(results.getView(), R.id.currentResult));
        assertEquals("Work Education", results.getMarkRecords().get(1).getEntries().get(0).get("subject"));
        assertEquals("B", results.getMarkRecords().get(1).getEntries().get(0).get("grade"));
    }

    @Test
    public void marksEnteredAfterARotationGoToTheExamPicked() throws Exception {
        AddStudentMark marks = openMarkEntry("teacher", "teacher123");
        marks.findViewById(R.id.examLay).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor("Half Yearly students", () -> marks.getStudents().size() == 3);
        // The rotation makes the screen anew from its saved state.
        Bundle state = new Bundle();
        // The state is saved by hand and a new activity is built from the same intent and that
        // bundle, so the picked exam can carry over only through the saved state.
        marks.onSaveInstanceState(state);
        AddStudentMark turned = Robolectric.buildActivity(AddStudentMark.class, marks.getIntent()).setup(state).get();
        ((TextView) row(turned.findViewById(R.id.recyclerview), 0).findViewById(R.id.mark)).setText("22");
        turned.findViewById(R.id.submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("marks stored", () -> !stored("exam_marks", 301).isEmpty());
        // Exam list item 1 was picked before the rotation, and the stored mark must carry category
        // 2 rather than the category 1 of the first test.
        assertEquals(2, stored("exam_marks", 301).get(0).getInt("exam_category_id"));
    }

    @Test
    public void aMarkAboveTheExamsMaximumIsRefusedInTheRow() {
        AddStudentMark marks = openMarkEntry("teacher", "teacher123");
        // 26 is over the maximum of 25, so the field ends empty and the student's percentage
        // remains -1.
        type(marks, R.id.mark, "26");
        assertEquals("", text(marks.findViewById(R.id.recyclerview), R.id.mark));
        assertEquals(-1f, marks.getStudents().get(0).getPercentage(), 0);
    }

    @Test
    public void submittingWithoutAnyMarkAsksForMarksAndSendsNothing() {
        AddStudentMark marks = openMarkEntry("teacher", "teacher123");
        marks.findViewById(R.id.submit).performClick();
        assertEquals("Please enter marks.", ShadowToast.getTextOfLatestToast());
        // Nothing for student 301 may reach exam_marks after the toast.
        assertTrue(backend.store().list("exam_marks").stream().noneMatch(m -> m.optInt("student_session_id") == 301));
    }

    @Test
    public void principalChoosesThePaperAndSeesItsStoredMark() {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        SpecificationListFragment classes = (SpecificationListFragment) openMenu(home, 16);
        // Row 2 of the principal's list opens Class 6-A English with two students.
        row(classes.getView().findViewById(R.id.updates), 2).performClick();
        waitFor("mark entry", () -> shadowOf(home).peekNextStartedActivity() != null);
        AddStudentMark marks = next(home, AddStudentMark.class);
        waitFor("students", () -> marks.getStudents().size() == 2);
        assertEquals("Class 6-A, English", marks.getSupportActionBar().getTitle().toString());

        shadowOf(marks).clickMenuItem(R.id.filter);
        ListView papers = ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.mBottomList);
        // Position 3 of the paper sheet is Social Studies; the wait holds until the reloaded first
        // student's average is 21, which the row then shows.
        papers.performItemClick(null, 3, 3);
        waitFor("Social Studies marks", () -> marks.getStudents().size() == 2 && marks.getStudents().get(0).getAveragePercent() == 21f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Class 6-A, Social Studies", marks.getSupportActionBar().getTitle().toString());
        assertEquals("21", text(row(marks.findViewById(R.id.recyclerview), 0), R.id.mark));
    }
}
