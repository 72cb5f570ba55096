/*
 * Checks the teacher diary list from both sides of the ownership rule: the author sees an edit
 * icon, opens the entry's details and deletes it, while a different teacher's delete of the same
 * entry is refused. Both tests confirm the outcome in the backend's activities table as well as in
 * the list.
 */
package com.zennolix.fragments.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testutil.AppTest;

/** The class diary list (menu 24): list, open, delete. */
public class DiaryListTest extends AppTest {

    @Test
    public void teacherOpensAndDeletesADiaryEntry() {
        FragmentDiary diary = (FragmentDiary) openMenu(signIn("dps01", "teacher", "teacher123"), 24);
        RecyclerView list = diary.getView().findViewById(R.id.updates);
        // The adapter count is awaited because the rows load after the fragment is shown.
        waitFor("diary", () -> list.getAdapter().getItemCount() == 1);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivEdit).getVisibility());
        row.performClick();
        assertEquals("Science project ideas for the week.",
                text(next(diary.getActivity(), DetailsScreen.class).getWindow().getDecorView(), R.id.description));

        row.findViewById(R.id.ivDelete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deletion is confirmed first in the stored entry's deleted flag, then in the list
        // emptying.
        waitFor("deleted", () -> backend.store().find("activities", 1006).optBoolean("deleted"));
        waitFor("removed", () -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void anotherTeachersEntryIsNotDeleted() {
        FragmentDiary diary = (FragmentDiary) openMenu(signIn("dps01", "teacher2", "teacher123"), 24);
        RecyclerView list = diary.getView().findViewById(R.id.updates);
        waitFor("diary", () -> list.getAdapter().getItemCount() == 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("refused", () -> "You can delete only your own posts".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves both the list row and the stored entry untouched.
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(backend.store().find("activities", 1006).optBoolean("deleted"));
    }
}
