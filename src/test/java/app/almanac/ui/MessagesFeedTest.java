/*
 * Signs in as a parent, opens Messages (menu 19) and checks the one message in the list: its title
 * and the description DetailsScreen shows after a tap. The backend must then record exactly one
 * reader for activity 1003. That reader is polled because it is written asynchronously.
 */
package app.almanac.ui;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.activity_details.DetailsScreen;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;

import testutil.AppTest;

/** A parent's Messages (menu 19). */
public class MessagesFeedTest extends AppTest {

    @Test
    public void parentReadsTheSchoolsMessages() {
        AlmanacUpdatesFragment messages = (AlmanacUpdatesFragment) openMenu(signIn("dps01", "parent", "parent123"), 19);
        RecyclerView list = messages.getView().findViewById(R.id.updates);
        waitFor("messages", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Message posted by Sunita Rao", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.title));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        DetailsScreen details = next(messages.getActivity(), DetailsScreen.class);
        assertEquals("Parent-teacher meeting on Saturday from 10 AM.", text(details.getWindow().getDecorView(), R.id.description));
        waitFor("read", () -> backend.store().find("activities", 1003).optJSONArray("read_by").length() == 1);
    }
}
