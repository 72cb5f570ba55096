/*
 * Signs in as a parent and opens the homework menu. Once loading ends, the feed must hold ten
 * entries, every one of type 3, and the first row's title must name who posted it.
 */
package com.zennolix.fragments.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;

import org.junit.Test;

import testutil.AppTest;

/** For a parent: the child's class's homework (menu 4). */
public class HomeworkFeedTest extends AppTest {

    @Test
    public void parentSeesTheChildsClassHomework() {
        FragmentHomework homework = (FragmentHomework) openMenu(signIn("dps01", "parent", "parent123"), 4);
        // Both conditions are awaited together, so a partly loaded list is never counted.
        waitFor("homework", () -> !homework.isLoading() && homework.getAlmanacList().size() == 10);
        assertTrue(homework.getAlmanacList().stream().allMatch(a -> a.getType() == 3));
        RecyclerView list = homework.getView().findViewById(R.id.updates);
        assertEquals("Homework posted by Rahul Mehta", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.title));
    }
}
