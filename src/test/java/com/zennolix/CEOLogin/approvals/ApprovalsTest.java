/*
 * Exercises leave requests and approvals end to end against the test backend. One user applies
 * through the Leave tab with applyLeave, another signs in and decides the first row with
 * decideFirst, and both the stored record in backend.store() and the applicant's Leave tab show
 * the outcome. tab finds a child fragment of a tabbed approvals screen by class. The last two
 * tests check that backwards or overlapping dates store nothing and that a teacher's list leaves
 * out children outside her class.
 */
package com.zennolix.CEOLogin.approvals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.leave.LeaveFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** Applying for leave and approvals: applied in the app, decided in the app. */
public class ApprovalsTest extends AppTest {
    /**
     * Three days after today, so each range the tests apply, from DAY to at most DAY plus 2,
     * starts in the future.
     */
    private static final LocalDate DAY = LocalDate.now().plusDays(3);

    /** Applies through the Leave tab: both date pickers, full or half day, the reason, the confirmation. */
    private void applyLeave(HomeScreen home, LocalDate start, LocalDate end, boolean halfDay, String reason) {
        LeaveFragment leave = (LeaveFragment) openMenu(home, 18);
        // The date pickers are used only after the loading bar is hidden, that is once the tab's
        // first load has ended.
        waitFor("leave list", () -> leave.getView().findViewById(R.id.mLoadingBar).getVisibility() != View.VISIBLE);
        pickDate(leave.getView().findViewById(R.id.startDate), start);
        pickDate(leave.getView().findViewById(R.id.endDate), end);
        if (halfDay) leave.getView().findViewById(R.id.rbHalfDay).performClick();
        ((TextView) leave.getView().findViewById(R.id.mReasonView)).setText(reason);
        leave.getView().findViewById(R.id.apply).performClick();
        // Idling lets the apply click post its confirmation dialog before the latest dialog is
        // fetched and its positive button pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("applied", () -> leave.getView().findViewById(R.id.mProgressBar).getVisibility() != View.VISIBLE);
    }

    private static void pickDate(View field, LocalDate date) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run 0 to 11 while LocalDate's run 1 to 12, so March (3) is
        // passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the picked date is handled on the main thread before the next field opens a
        // dialog that becomes the latest one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status column of the first row of the Leave tab, once the list has loaded again. */
    private String firstLeaveStatus(HomeScreen home) {
        LeaveFragment leave = (LeaveFragment) openMenu(home, 18);
        RecyclerView list = leave.getView().findViewById(R.id.mRecyclerView);
        waitFor("leaves", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return text(list.findViewHolderForAdapterPosition(0).itemView, R.id.status);
    }

    /** Taps Approve or Reject on the first row of a decision list and confirms with a reason. */
    private static void decideFirst(RecyclerView list, int button, String reason) {
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // button is a row view id such as R.id.tvApprove or R.id.tvReject; the click opens a
        // MaterialDialog whose input field takes the reason.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(reason);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Searches the approvals fragment's child fragments, which hold its tabs, for the first one of
     * the given class, and fails the test if there is none.
     */
    private static <T extends Fragment> T tab(Fragment approvals, Class<T> type) {
        for (Fragment f : approvals.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    @Test
    public void parentsLeaveForChildIsApprovedByTheClassTeacher() throws Exception {
        HomeScreen parent = signIn("dps01", "parent", "parent123");
        applyLeave(parent, DAY, DAY.plusDays(1), false, "Family wedding");
        assertEquals("Pending", firstLeaveStatus(parent));

        HomeScreen teacher = signIn("dps01", "teacher", "teacher123");
        LeavesFragment studentLeaves = (LeavesFragment) openMenu(teacher, 3);
        RecyclerView rows = studentLeaves.getView().findViewById(R.id.updates);
        // The parent's leave reaches the class teacher's list, and the first row names the child
        // it was applied for.
        waitFor("rows", () -> rows.getAdapter().getItemCount() > 0);
        assertEquals("Aarav Sharma", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.tvName));
        decideFirst(rows, R.id.tvApprove, "Enjoy");
        JSONObject leave = backend.store().first("leaves", "reason", "Family wedding");
        // Approval is checked on the stored record: status 1 here, after which the parent's tab
        // reads Approved.
        waitFor("approved", () -> leave.optInt("status") == 1);

        assertEquals("Approved", firstLeaveStatus(signIn("dps01", "parent", "parent123")));
    }

    @Test
    public void teachersLeaveIsRejectedByThePrincipal() throws Exception {
        applyLeave(signIn("dps01", "teacher", "teacher123"), DAY, DAY, true, "Conference");

        Fragment approvals = openMenu(signIn("dps01", "principal", "principal123"), 3);
        RecyclerView rows = tab(approvals, ApprovalsFragment2.class).getView().findViewById(R.id.updates);
        // Two rows: the half-day leave just applied, listed first, and one other staff leave.
        waitFor("two staff leaves", () -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Anita Verma", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.tvName));
        assertTrue(text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.tvRequestFor).endsWith("(half day)"));
        decideFirst(rows, R.id.tvReject, "Exams week");
        JSONObject leave = backend.store().first("leaves", "reason", "Conference");
        waitFor("rejected", () -> leave.optInt("status") == 2);
        // A decided row drops out of the principal's list, leaving one.
        waitFor("one left", () -> rows.getAdapter().getItemCount() == 1);

        assertEquals("Rejected", firstLeaveStatus(signIn("dps01", "teacher", "teacher123")));
    }

    @Test
    public void ceoDecidesExpensesRequestsAndHomework() throws Exception {
        Fragment approvals = openMenu(signIn("ceodps01", "ceo", "ceo123"), 3);
        // The CEO's approvals screen holds four tab fragments; expenses, requests and homework are
        // each decided once below.
        assertEquals(4, approvals.getChildFragmentManager().getFragments().size());
        decideFirst(tab(approvals, ExpensesFragment.class).getView().findViewById(R.id.updates), R.id.tvApprove, "Go ahead");
        decideFirst(tab(approvals, RequestsFragment.class).getView().findViewById(R.id.updates), R.id.tvReject, "Not this term");
        decideFirst(tab(approvals, HomeworkApproval.class).getView().findViewById(R.id.updates), R.id.tvApprove, "");
        // All three decisions are awaited in one condition on the stored rows, status 1 for
        // approve and 2 for reject; the reason typed for the rejection ends up in admin_reason.
        waitFor("decided", () -> backend.store().find("expense_requests", 2).optInt("status") == 1
                && backend.store().find("event_requests", 2).optInt("status") == 2
                && backend.store().find("activities", 9002).optInt("status") == 1);
        assertEquals("Not this term", backend.store().find("event_requests", 2).getString("admin_reason"));
    }

    @Test
    public void aLeaveEndingBeforeItStartsOrOverlappingAnotherIsRefused() {
        HomeScreen parent = signIn("dps01", "parent", "parent123");
        // The first try ends before it starts and the third falls inside the second's range, so
        // only the second, Trip, may be stored for user 301.
        applyLeave(parent, DAY.plusDays(2), DAY, false, "Backwards");
        applyLeave(parent, DAY, DAY.plusDays(2), false, "Trip");
        applyLeave(parent, DAY.plusDays(1), DAY.plusDays(1), false, "Overlap");
        List<JSONObject> leaves = backend.store().select("leaves", l -> l.optInt("user_id") == 301);
        assertEquals(1, leaves.size());
        assertEquals("Trip", leaves.get(0).optString("reason"));
    }

    @Test
    public void aTeacherSeesOnlyTheLeavesOfTheirOwnClass() {
        HomeScreen parent = signIn("dps01", "parent", "parent123");
        // Switching the current child to index 1 files the leave under user_id 302, a child
        // outside the teacher's class, so her list must stay empty.
        StudentCache.getInstance(prefs(parent)).setCurrentIndex(1);
        applyLeave(parent, DAY, DAY, false, "Fever");
        assertEquals(302, backend.store().first("leaves", "reason", "Fever").optInt("user_id"));

        LeavesFragment studentLeaves = (LeavesFragment) openMenu(signIn("dps01", "teacher", "teacher123"), 3);
        waitFor("empty list", () -> studentLeaves.getView().findViewById(R.id.llEmptyView).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) studentLeaves.getView().findViewById(R.id.updates)).getAdapter().getItemCount());
    }
}
