/*
 * Signs in as the principal, narrows the class list of menu 4 with its search box, taps the one
 * row left, and checks that the homework thread it opens carries the class title and the seeded
 * first entry.
 */
package com.zennolix.principal.homework;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.creation.CreateHomework;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;

import testutil.AppTest;

/** For other staff: search the classes, open one's homework thread. */
public class SelectClassTest extends AppTest {

    @Test
    public void principalFindsAClassAndOpensItsThread() {
        FragmentSelectClassSection classes = (FragmentSelectClassSection) openMenu(signIn("dps01", "principal", "principal123"), 4);
        RecyclerView list = classes.getView().findViewById(R.id.updates);
        type(classes.getActivity(), R.id.edtSearch, "class 6");
        assertEquals(1, list.getAdapter().getItemCount());
        // Measuring the list and laying it out at 1000x1000 binds its rows, so position 0 has a
        // view holder to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        CreateHomework thread = next(classes.getActivity(), CreateHomework.class);
        assertEquals("Class 6-A", ((Toolbar) thread.findViewById(R.id.toolbar)).getTitle().toString());
        // Entries load after the thread opens, and the progress bar turning GONE marks the end of
        // that load, so activities is read only then.
        waitFor("thread", () -> thread.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
        assertEquals("English: write a paragraph about your school.", thread.activities.get(0).getHomework());
    }
}
