/*
 * Signs in as the CEO, opens the notification screen from the side menu and sends a message
 * through the school sheet's done button. Each sent item's statusText then moves to Sent or
 * Failed, and sent() counts the stored activity rows for each school. One test reaches two
 * schools; the other stops the backend so the send fails and is then resent from its row.
 */
package com.zennolix.CEOLogin.create_notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.AlmanacDetail;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** The CEO sends one notification to two schools, and each school's history lists it. */
public class CreateNotificationTest extends AppTest {

    /**
     * Without an explicit measure and layout the list may hold no view for the last position; a
     * height of 4000 px leaves room for it.
     */
    private static View lastRow(CreateNotification screen) {
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(screen.getItems().size() - 1).itemView;
    }

    /** The screen as the CEO opens it from the home screen's side menu, its history loaded. */
    private static CreateNotification open(HomeScreen home) {
        clickSideMenu(home, "Notifications");
        CreateNotification screen = next(home, CreateNotification.class);
        // The screen is returned only once its progress bar is gone, so the history has loaded
        // before any row is read.
        waitFor("history", () -> screen.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
        return screen;
    }

    /** The school's listed notifications with this text. */
    private List<JSONObject> sent(int school, String text) {
        // Counts only rows with type_id 8 and status 1 for the given school and exact text, so a
        // duplicate send would show up as a size of 2.
        return backend.store().select("activities", a -> a.optInt("type_id") == 8 && a.optInt("school_id") == school
                && a.optInt("status") == 1 && a.optString("description").equals(text));
    }

    @Test
    public void aNotificationSentToTwoSchoolsShowsInEachSchoolsHistory() {
        HomeScreen home = signIn("ceodps01", "ceo", "ceo123");
        CreateNotification screen = open(home);
        type(screen, R.id.edtMsg, "Board exams start on 1 March");
        screen.findViewById(R.id.ivSend).performClick();
        BottomSheetDialog schools = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        ListView list = schools.findViewById(R.id.mBottomList);
        // Ticking position 1 in the sheet adds the second school, so the same text is stored for
        // school ids 1 and 2.
        list.performItemClick(null, 1, 1);
        schools.findViewById(R.id.done).performClick();
        AlmanacDetail item = screen.getItems().get(screen.getItems().size() - 1);
        waitFor("sent", () -> "Sent".equals(item.statusText));
        assertEquals(1, sent(1, "Board exams start on 1 March").size());
        assertEquals(1, sent(2, "Board exams start on 1 March").size());
        assertEquals("Sent", text(lastRow(screen), R.id.tvTime));

        // Changing the selected school index in the prefs and reopening the screen reloads the
        // history for that school, and each history must end with the message.
        for (int school = 0; school < 2; school++) {
            prefs(home).setSelectedIndex(school);
            CreateNotification history = open(home);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Board exams start on 1 March", text(lastRow(history), R.id.description));
        }
    }

    @Test
    public void aFailedSendCanBeResentFromItsRow() throws Exception {
        CreateNotification screen = open(signIn("ceodps01", "ceo", "ceo123"));
        type(screen, R.id.edtMsg, "Holiday on Friday");
        // Stopping the backend before sending makes the request fail, which the row shows with
        // Failed and a visible resend icon.
        backend.stop();
        screen.findViewById(R.id.ivSend).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.done).performClick();
        AlmanacDetail item = screen.getItems().get(screen.getItems().size() - 1);
        waitFor("failed", () -> "Failed".equals(item.statusText));
        View row = lastRow(screen);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivResend).getVisibility());

        // A new backend on the port from the backend.port system property, or 18080 if it is
        // unset, so the app's next request reaches it.
        backend = Backend.start(Integer.getInteger("backend.port", 18080));
        // Tapping the failed row sends it again, and the same item object turns to Sent with
        // exactly one stored row for school 1.
        row.performClick();
        waitFor("resent", () -> "Sent".equals(item.statusText));
        assertEquals(1, sent(1, "Holiday on Friday").size());
    }
}
