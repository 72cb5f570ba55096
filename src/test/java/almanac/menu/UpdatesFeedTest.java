/*
 * Drives the Updates feed end to end, signed in as principal, parent and CEO. The principal test
 * checks paging, the type filter and the date-range filter, then opens an entry and deletes it,
 * and the backend test store confirms each step. Each test starts with open, which signs in, opens
 * menu 1 and waits for the first page to load. filter hands a menu item straight to
 * FilterMenuItemListener and waits for the reload. The expected counts come from the backend's
 * seeded data.
 */
package almanac.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.Almanac;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** The Updates feed (menu 1). */
public class UpdatesFeedTest extends AppTest {

    private AlmanacUpdatesFragment open(String user, String password) {
        // The ceo user signs in under its own school code; every other user signs in under dps01.
        HomeScreen home = signIn(user.equals("ceo") ? "ceodps01" : "dps01", user, password);
        AlmanacUpdatesFragment feed = (AlmanacUpdatesFragment) openMenu(home, 1);
        waitFor("first page", () -> !feed.isLoading() && feed.almanacList.size() > 0);
        return feed;
    }

    private void filter(AlmanacUpdatesFragment feed, String title) {
        // A bare PopupMenu only supplies a MenuItem carrying the filter's title. The listener is
        // called directly instead of opening the real popup, so only that title matters.
        PopupMenu menu = new PopupMenu(feed.getContext(), feed.filterText);
        new FilterMenuItemListener(feed).onMenuItemClick(menu.getMenu().add(title));
        waitFor("filtered list", () -> !feed.isLoading());
    }

    @Test
    public void principalPagesFiltersOpensAndDeletes() throws Exception {
        AlmanacUpdatesFragment feed = open("principal", "principal123");
        // The first page holds 15 entries. Scrolling to its last row, position 14, makes the feed
        // load the next page, which brings the total to 18.
        assertEquals(15, feed.almanacList.size());
        RecyclerView list = feed.getView().findViewById(R.id.updates);
        list.scrollToPosition(14);
        waitFor("second page", () -> feed.almanacList.size() == 18);

        filter(feed, "Homework");
        assertEquals(11, feed.almanacList.size());
        // Comparing formatted strings makes a failure show the actual number of type 3 entries
        // among the 11 that remain after filtering.
        assertEquals("Homework: 11", "Homework: " + feed.almanacList.stream().filter(a -> a.type == 3).count());

        feed.getView().findViewById(R.id.ivDate).performClick();
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        // What tapping 20 and then 22 January does.
        Method tap = MaterialCalendarView.class.getDeclaredMethod("onDateClicked", CalendarDay.class, boolean.class);
        // setAccessible lets the test call the calendar's own click handler from outside its
        // class, just as a tap on a day would.
        tap.setAccessible(true);
        // CalendarDay.from takes a zero-based month here, so month 0 gives the "-01-" in the label
        // asserted below.
        tap.invoke(range.findViewById(R.id.calendarView), CalendarDay.from(2025, 0, 20), true);
        tap.invoke(range.findViewById(R.id.calendarView), CalendarDay.from(2025, 0, 22), true);
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The Homework filter and the date range together leave a single entry.
        waitFor("date range", () -> !feed.isLoading() && feed.almanacList.size() == 1);
        // The filter label shows the type on the first line and the range on the second.
        assertEquals("Homework\nDate range: 2025-01-20--2025-01-22", feed.filterText.getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Almanac opened = feed.almanacList.get(0);
        DetailsScreen details = next(feed.getActivity(), DetailsScreen.class);
        assertEquals(opened.getHomework(), text(details.getWindow().getDecorView(), R.id.description));
        // Opening the entry marks it read on the server. read_by is polled because that request
        // finishes asynchronously.
        waitFor("read status", () -> backend.store().find("activities", opened.logId).optJSONArray("read_by").length() > 0);

        View delete = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivDelete);
        // The principal sees the delete icon; the parent test checks that it is hidden.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to delete this activity?", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("deleted", () -> backend.store().find("activities", opened.logId).optBoolean("deleted"));
        waitFor("removed", () -> {
            // Each poll advances the main looper by 100 ms, so posted or delayed main-thread work
            // can run until the row leaves the list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return feed.almanacList.isEmpty();
        });
    }

    @Test
    public void parentSeesTheSchoolsAndTheChildsClassOnly() {
        AlmanacUpdatesFragment feed = open("parent", "parent123");
        filter(feed, "Homework");
        // The parent gets 10 homework entries against the principal's 11, and none of them is the
        // "English: write" entry.
        assertEquals(10, feed.almanacList.size());
        assertTrue(feed.almanacList.stream().noneMatch(a -> a.getHomework().startsWith("English: write")));
        View row = ((RecyclerView) feed.getView().findViewById(R.id.updates)).findViewHolderForAdapterPosition(0).itemView;
        // A parent's rows hide the delete icon.
        assertEquals(View.GONE, row.findViewById(R.id.ivDelete).getVisibility());
    }

    @Test
    public void ceoReadsTheSelectedSchoolsUpdates() {
        AlmanacUpdatesFragment feed = open("ceo", "ceo123");
        assertEquals(15, feed.almanacList.size());
        // Every entry the CEO receives has flags equal to 1.
        assertTrue(feed.almanacList.stream().allMatch(a -> a.flags == 1));
    }
}
