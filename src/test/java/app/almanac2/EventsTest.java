/*
 * Opens the Events list (menu 8) as a parent, which starts with two events. It picks a day in the
 * filter's date picker and checks that the list narrows to one event, with the label showing the
 * chosen date. Tapping that event opens ShowAttachments at the first of its two attachments.
 */
package app.almanac2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.show_images.ShowAttachments;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** The Events calendar (menu 8) with its day filter. */
public class EventsTest extends AppTest {

    @Test
    public void listsEventsFiltersByDayAndOpensAttachments() {
        AlmanacFragment events = (AlmanacFragment) openMenu(signIn("dps01", "parent", "parent123"), 8);
        RecyclerView list = events.getView().findViewById(R.id.updates);
        waitFor("events", () -> list.getAdapter().getItemCount() == 2);
        TextView filter = events.getView().findViewById(R.id.tvFilter);
        filter.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog takes a zero-based month, so 0 matches the "-01-" in the label asserted
        // below.
        picker.updateDate(2025, 0, 7);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor("filtered", () -> !events.isLoading() && list.getAdapter().getItemCount() == 1);
        assertEquals("2025-01-07", filter.getText().toString());
        assertEquals("Republic Day celebration", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tvTitle));
        // The row shows the event's own day of the month, not the day picked in the filter.
        assertEquals("26", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tvDayInMonth));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShowAttachments viewer = next(events.getActivity(), ShowAttachments.class);
        assertEquals("1 of 2", ((androidx.appcompat.widget.Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
    }
}
