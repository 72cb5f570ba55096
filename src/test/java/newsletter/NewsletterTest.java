/*
 * openCreate signs in and opens the create screen from a menu's list. attachAndSend plays the
 * gallery pick, the title and text screen and the posting service by hand, then returns the row
 * the backend stored. shownTo signs in again as another user and collects the titles that menu
 * lists. The two tests check the stored audience fields and which parents see the post.
 */
package newsletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.creation.AddMoreForNewsLetter;
import com.zennolix.activities.creation.CreateNewsLetter;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowAttachments;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;
import com.zennolix.networkOperations.PostingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import host.HostMedia;

import testutil.AppTest;

/** The principal posts a newsletter or a notice with an attachment; its recipients list it. */
public class NewsletterTest extends AppTest {

    /** From the list of the menu, opens the create screen. */
    private CreateNewsLetter openCreate(int menuId) {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        AlmanacUpdatesFragment list = (AlmanacUpdatesFragment) openMenu(home, menuId);
        list.getView().findViewById(R.id.ivCreate).performClick();
        CreateNewsLetter create = next(home, CreateNewsLetter.class);
        Spinner classes = create.findViewById(R.id.classSpinner);
        // Four entries in the class spinner mark the classes as loaded, so the spinners can be
        // set.
        waitFor("classes", () -> classes.getAdapter().getCount() == 4);
        return create;
    }

    /** Picks a photo from the gallery, types the title and text and sends; waits for the post. */
    private JSONObject attachAndSend(CreateNewsLetter create, String title) throws Exception {
        // A real 60x40 JPEG is written to the cache folder, so the path handed back as the pick
        // names a readable image.
        File image = new File(create.getCacheDir(), "poster.jpg");
        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        HostMedia.install();
        // Registers jpg as image/jpeg, so a type lookup by the file's extension finds it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(create.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        create.findViewById(R.id.gallery).performClick();
        Intent picker = shadowOf(create).getNextStartedActivity();
        // The picker's answer carries the chosen paths under SELECTED_PHOTOS, here just the one
        // poster.
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(List.of(image.getPath()))));
        // The intent is peeked so it survives for the result handed back below, since next
        // consumes it.
        Intent addMoreIntent = shadowOf(create).peekNextStartedActivity();
        AddMoreForNewsLetter addMore = next(create, AddMoreForNewsLetter.class);
        shadowOf(Looper.getMainLooper()).idle();
        type(addMore, R.id.title, title);
        type(addMore, R.id.msg, "Details are in the attached poster.");
        addMore.findViewById(R.id.send).performClick();
        // Send finishes the screen, and its result intent is then handed back to the create screen
        // as the system would.
        assertTrue(addMore.isFinishing());
        shadowOf(create).receiveResult(addMoreIntent, Activity.RESULT_OK, shadowOf(addMore).getResultIntent());

        // The create screen hands the post to PostingService; the test builds and starts the
        // service itself, and the create screen finishing marks the post as done.
        Intent posting = shadowOf(create).getNextStartedService();
        assertEquals(PostingService.class.getName(), posting.getComponent().getClassName());
        Robolectric.buildIntentService(PostingService.class, posting).create().startCommand(0, 1);
        waitFor("posted", create::isFinishing);
        // The row is looked up in the news table by its notice_subject, which is the title typed
        // above.
        return backend.store().first("news", "notice_subject", title);
    }

    /** Signs in on a fresh start of the app and returns the titles its list of the menu shows. */
    private List<String> shownTo(String user, int menuId) {
        // Clears the cached students so nothing cached for the previous user carries into this
        // sign-in.
        StudentCache.reset();
        HomeScreen home = signIn("dps01", user, "parent123");
        AlmanacUpdatesFragment list = (AlmanacUpdatesFragment) openMenu(home, menuId);
        // The list is read only once its load and its refresh have both ended.
        waitFor("list", () -> !list.isLoading() && !list.getSwipeRefreshLayout().isRefreshing());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getNewsList().size(); i++) titles.add(list.getNewsList().get(i).sectionName);
        return titles;
    }

    @Test
    public void aNewsletterWithAnAttachmentReachesTheParents() throws Exception {
        CreateNewsLetter create = openCreate(23);
        ((Spinner) create.findViewById(R.id.audienceSpinner)).setSelection(1);
        JSONObject stored = attachAndSend(create, "Sports Day");
        assertEquals(5, stored.getInt("notice_for"));
        assertEquals(0, stored.getInt("class_section_id"));

        StudentCache.reset();
        HomeScreen home = signIn("dps01", "parent", "parent123");
        AlmanacUpdatesFragment list = (AlmanacUpdatesFragment) openMenu(home, 23);
        // Two rows: the new newsletter and one already in the list.
        waitFor("newsletters", () -> list.getNewsList().size() == 2);
        RecyclerView rows = list.getView().findViewById(R.id.updates);
        rows.measure(0, 0);
        // Laying the list out binds its rows, so position 0 has a view holder.
        rows.layout(0, 0, 1000, 2000);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        // Row 0 must be Sports Day, so the new post is listed first; the row's text serves as the
        // failure message.
        assertTrue(text(row, R.id.title), text(row, R.id.title).contains("Sports Day"));
        assertTrue(text(row, R.id.subTitle), text(row, R.id.subTitle).endsWith("1 Attachment"));
        row.performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowAttachments.class.getName(), viewer.getComponent().getClassName());
        assertEquals(View.GONE, list.getView().findViewById(R.id.ivCreate).getVisibility());
    }

    @Test
    public void aNoticeToChosenStudentsReachesOnlyTheirParents() throws Exception {
        CreateNewsLetter create = openCreate(28);
        ((Spinner) create.findViewById(R.id.classSpinner)).setSelection(1);
        ((Spinner) create.findViewById(R.id.audienceSpinner)).setSelection(1);
        // The recipients dialog is an AlertDialog that may come up only after a load, so the test
        // waits for it.
        create.findViewById(R.id.recipients).performClick();
        waitFor("recipients", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 0 is "Send to all students", then Aarav, Kabir and Meera of Class 5-A.
        users.getListView().performItemClick(users.getListView().getAdapter().getView(2, null, users.getListView()), 2, 2);
        users.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the entry at position 2 was ticked, so the field names just Kabir Gupta.
        assertEquals("Kabir Gupta", text(create.findViewById(android.R.id.content), R.id.recipients));
        JSONObject stored = attachAndSend(create, "Bus route change");
        // The stored row has send_to 2, and the one picked student's id, 303, comes first in
        // sent_to_user_ids.
        assertEquals(2, stored.getInt("send_to"));
        assertEquals(303, stored.getJSONArray("sent_to_user_ids").getInt(0));

        // parent2 sees the notice, while parent sees only its older notice, so the bus notice is
        // held back from that parent.
        assertTrue(shownTo("parent2", 28).contains("Bus route change"));
        assertEquals(List.of("Parent-teacher meeting"), shownTo("parent", 28));
    }
}
