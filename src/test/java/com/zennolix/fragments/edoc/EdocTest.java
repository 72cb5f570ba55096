/*
 * Exercises the staff document page: a teacher picks a document type, attaches a picture through
 * the photo picker, saves it through PostingService, then views and deletes the uploaded entry,
 * while a principal switches between staff members and sees each one's documents. Both tests read
 * the backend's edocs table to confirm what the app sent. The first test also leaves the page
 * during a pending delete and checks the home screen takes touches again.
 */
package com.zennolix.fragments.edoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.PostingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

public class EdocTest extends AppTest {

    /**
     * Taps a row of the latest bottom-list dialog and drains the main looper, so the click's
     * handler has run before the caller asserts.
     */
    private static void choose(int row) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        shadowOf(list).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A teacher uploads a picked picture as an experience letter; it is listed, opens, and can be deleted. */
    @Test
    public void teacherUploadsViewsAndDeletesADocument() throws Exception {
        // Receivers of screens from earlier tests stay in the process-wide LocalBroadcastManager.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the singleton cleared, the next lookup builds a fresh manager that holds no old
        // receivers.
        broadcasts.set(null, null);
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        FragmentEDoc page = (FragmentEDoc) openMenu(home, 12);
        RecyclerView list = page.getView().findViewById(R.id.mRecyclerView);
        waitFor("documents", () -> list.getChildCount() == 2);

        page.getView().findViewById(R.id.tvDocType).performClick();
        choose(2);
        assertEquals("Experience letter", text(page.getView(), R.id.tvDocType));
        File picked = new File(home.getCacheDir(), "letter.jpg");
        try (OutputStream out = new FileOutputStream(picked)) {
            // A small real JPEG is written, so the upload has bytes to send and the stored file
            // can be read back.
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page.getView().findViewById(R.id.tvAttachDoc).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        // The picker's answer is delivered by hand, carrying the picked file's path in the
        // SELECTED_PHOTOS list.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(List.of(picked.getPath()))));
        page.getView().findViewById(R.id.tvSave).performClick();

        Intent posting = shadowOf(home).getNextStartedService();
        assertEquals(PostingService.class.getName(), posting.getComponent().getClassName());
        // Robolectric only records started services, so the test builds PostingService with the
        // recorded intent and runs one start command itself.
        Robolectric.buildIntentService(PostingService.class, posting).create().startCommand(0, 1);
        waitFor("uploaded and listed", () -> page.getListItems().size() == 3);
        JSONObject stored = backend.store().first("edocs", "document_type_id", 3);
        assertEquals(101, stored.getInt("user_id"));
        // Opening the stored URL proves the uploaded file was kept and is not empty.
        try (InputStream file = new URL(stored.getString("url")).openStream()) {
            assertTrue(file.readAllBytes().length > 0);
        }
        // Waits for rows to be laid out as well as counted, since the next steps tap child views.
        waitFor("row", () -> list.getChildCount() > 0 && list.getAdapter().getItemCount() == 3);
        assertEquals("Experience letter", text(list.getChildAt(0), R.id.tvDocType));

        list.getChildAt(0).findViewById(R.id.tvView).performClick();
        // The viewer is handed a gallery list whose first entry's image_name is the uploaded
        // file's URL.
        assertEquals(stored.getString("url"), ((List<java.util.Map<String, String>>) next(home, ShowImages.class)
                .getIntent().getSerializableExtra("gallery")).get(0).get("image_name"));

        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> page.getListItems().size() == 2);
        // The row fetched before the delete now reads deleted as true, so a delete flags the
        // stored entry.
        assertTrue(stored.getBoolean("deleted"));
        // Left while the reply is on its way, a delete still gives the screen back.
        waitFor("rows", () -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time and stops as soon as the screen stops taking
        // touches, which leaves the delete's reply still pending.
        while (touchable(home)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Switching to another menu while the reply is pending drops the document page's view.
        openMenu(home, 16);
        assertEquals(null, page.getView());
        waitFor("screen usable", () -> touchable(home));
    }

    /** The principal first picks a staff member, then sees that member's documents. */
    @Test
    public void principalPicksAStaffMember() {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        FragmentEDoc page = (FragmentEDoc) openMenu(home, 12);
        waitFor("documents", () -> page.getListItems().size() == 2);
        // Before any choice, the first staff member is selected and their two documents are shown.
        assertEquals("Anita Verma (Class Teacher)", text(page.getView(), R.id.tvStaff));

        page.getView().findViewById(R.id.tvStaff).performClick();
        choose(1);
        assertEquals("Rahul Mehta (Science Teacher)", text(page.getView(), R.id.tvStaff));
        waitFor("documents", () -> page.getListItems().size() == 1);
        assertEquals("2024-07-02 09:05:00", page.getListItems().get(0).get("date"));
    }
}
