/*
 * Signs a teacher in, drives the class thread screen (CreateHomework) and the diary editor
 * (AddMoreImage) with files written to the activity's cache, and checks the outcome over HTTP or
 * in the backend's store. Posting takes one path: a gallery or camera result starts the
 * AddMoreImage preview, its result goes back to the thread, the thread appends an Almanac and
 * starts PostingService, and the test runs that service by hand and polls the post's status.
 * Intents passed between activities go through AppHost.delivered first. Edits run through
 * EditDiaryService, and their outcomes are counted from local broadcasts.
 */
package com.zennolix.activities.creation;

import static host.AppHost.delivered;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.fragments.diary.FragmentDiary;
import com.zennolix.fragments.homework.FragmentHomework;
import com.zennolix.models.Almanac;
import com.zennolix.networkOperations.EditDiaryService;
import com.zennolix.networkOperations.PostingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import host.HostMedia;

import testutil.AppTest;

/** A teacher posts homework or a diary entry with attachments and edits a diary entry. */
public class PostingTest extends AppTest {
    /**
     * One client serves both text reads and the raw byte download; JUnit makes a new test
     * instance, and so a new client, for each test method.
     */
    private final OkHttpClient http = new OkHttpClient();

    private String get(String url) throws Exception {
        // The call is synchronous, so the caller gets the whole body as a string or an
        // IOException.
        return http.newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /**
     * Writes a small file under the activity's cache dir: a 60 by 40 PNG when image is true,
     * otherwise bytes starting with a PDF header. A file of the same name is overwritten.
     */
    private File file(Activity activity, String name, boolean image) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(f)) {
            if (image) Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write("%PDF-1.4 test document".getBytes());
        }
        return f;
    }

    /** Opens the thread of Class 5-A from the teacher's Homework menu. */
    private CreateHomework openClassThread() {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        // Granted on the application shadow, so the thread screen, its camera and the preview all
        // see these permissions.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Menu index 4 is the teacher's class list; row 0 must be Class 5-A, the class whose
        // parent feed is read later.
        FragmentHomework classes = (FragmentHomework) openMenu(home, 4);
        RecyclerView list = classes.getView().findViewById(R.id.updates);
        assertEquals("Class 5-A", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.title));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // loaded waits until the thread has filled activities, so callers can count the items
        // right away.
        return loaded(next(home, CreateHomework.class));
    }

    private CreateHomework loaded(CreateHomework thread) {
        // Only GONE ends the wait; VISIBLE or INVISIBLE keeps it polling.
        waitFor("thread", () -> thread.findViewById(R.id.mProgressBar).getVisibility() == View.GONE);
        return thread;
    }

    /** Picks the files from the gallery, writes the text on the preview screen and sends. */
    private Almanac send(CreateHomework thread, String text, File... files) {
        HostMedia.install();
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) paths.add(f.getPath());
        // The gallery click starts a picker, answered with RESULT_OK and the paths under
        // SELECTED_PHOTOS; PDFs go in the same list, which is how both kinds reach the preview.
        thread.findViewById(R.id.gallery).performClick();
        shadowOf(thread).receiveResult(shadowOf(thread).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", paths));
        return preview(thread, text);
    }

    private Almanac preview(CreateHomework thread, String text) {
        // The preview intent is kept because the thread's result is matched against this same
        // intent object.
        Intent previewIntent = shadowOf(thread).getNextStartedActivity();
        AddMoreImage preview = Robolectric.buildActivity(AddMoreImage.class, delivered(previewIntent)).setup().get();
        type(preview, R.id.msg, text);
        preview.findViewById(R.id.send).performClick();
        // Sending must finish the preview; its result intent is then handed back to the thread as
        // if the preview had returned.
        assertTrue(preview.isFinishing());
        shadowOf(thread).receiveResult(previewIntent, Activity.RESULT_OK, delivered(shadowOf(preview).getResultIntent()));
        // 200 ms of looper time lets the thread add the new post and start the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The new post is the last item; keeping the reference allows polling the status the
        // service sets on it.
        Almanac post = thread.activities.get(thread.activities.size() - 1);
        Intent posting = shadowOf(thread).getNextStartedService();
        assertEquals(PostingService.class.getName(), posting.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and given
        // one start command here.
        Robolectric.buildIntentService(PostingService.class, posting).create().startCommand(0, 1);
        // Status 0 means not yet settled; the tests read 1 as sent and -1 as failed.
        waitFor("sent", () -> post.getStatus() != 0);
        return post;
    }

    /** The activity as a parent of student 301 (Class 5-A) reads it from the server. */
    private JSONObject inParentsFeed(int type, String text) throws Exception {
        // Reads the feed as parent user 105, role 5, for student 301 of Class 5-A; type picks the
        // kind of activity, 3 for homework and 9 for diary entries in these tests.
        JSONArray list = new JSONObject(get("http://127.0.0.1:18080/v1/activity.json?session_id=2&activity_type=" + type
                + "&last_sync_date=&limit=15&user_id=105&role_id=5&class_section_id=1&student_id=301"))
                .getJSONObject("result").getJSONArray("activity_lists");
        for (int i = 0; i < list.length(); i++) {
            // The whole description must match, so texts are sent unchanged; the first match is
            // returned.
            if (list.getJSONObject(i).getString("description").equals(text)) return list.getJSONObject(i);
        }
        throw new AssertionError(text + " not in the parent's feed");
    }

    @Test
    public void teacherPostsHomeworkWithAnImageAndADocument() throws Exception {
        CreateHomework thread = openClassThread();
        // Class 5-A starts with 10 activities; a fresh load after the post must show 11.
        assertEquals(10, thread.activities.size());
        File image = file(thread, "chart.png", true), pdf = file(thread, "sheet.pdf", false);
        Almanac post = send(thread, "Maths: complete the worksheet.", image, pdf);
        // Status 1 and the date "1 second ago" show the post is marked as sent.
        assertEquals(1, post.getStatus());
        assertEquals("1 second ago", post.getDate());

        JSONArray media = inParentsFeed(3, "Maths: complete the worksheet.").getJSONArray("media");
        // Media keep the picking order: the image first, whose bytes must come back unchanged,
        // then the PDF with m_type 4.
        assertEquals(2, media.length());
        assertArrayEquals(Files.readAllBytes(image.toPath()), http.newCall(new Request.Builder()
                .url(media.getJSONObject(0).getString("file_name")).build()).execute().body().bytes());
        assertEquals("%PDF-1.4 test document", get(media.getJSONObject(1).getString("file_name")));
        assertTrue(media.getJSONObject(1).getString("file_name").endsWith(".pdf"));
        assertEquals(4, media.getJSONObject(1).getInt("m_type"));

        // Finishing and rebuilding from the same intent makes the screen load its list again
        // rather than reuse the one in memory.
        thread.finish();
        CreateHomework again = loaded(Robolectric.buildActivity(CreateHomework.class, thread.getIntent()).setup().get());
        assertEquals(11, again.activities.size());
    }

    @Test
    public void teacherPostsADiaryEntryFromTheDiaryScreen() throws Exception {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Menu index 24 is the diary; its floating button opens a second button, fbFab1, which
        // starts the create screen.
        openMenu(home, 24);
        home.findViewById(R.id.fbFab).performClick();
        home.findViewById(R.id.fbFab1).performClick();
        CreateHomework thread = loaded(next(home, CreateHomework.class));
        assertEquals("Create Diary", ((androidx.appcompat.widget.Toolbar) thread.findViewById(R.id.toolbar)).getTitle().toString());
        // The diary's create screen starts with a single item instead of the class thread's ten.
        assertEquals(1, thread.activities.size());
        send(thread, "Bring your science kit tomorrow.", file(thread, "kit.png", true), file(thread, "list.pdf", false));
        // In the parent feed, diary entries are type 9, and both attachments are kept.
        assertEquals(2, inParentsFeed(9, "Bring your science kit tomorrow.").getJSONArray("media").length());
    }

    @Test
    public void aFailedPostStaysAndIsRetried() throws Exception {
        CreateHomework thread = openClassThread();
        thread.findViewById(R.id.camera).performClick();
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is measured and laid out by hand so that row 0, the camera choice,
        // gets a view holder to click.
        choice.getRecyclerView().measure(0, 0);
        choice.getRecyclerView().layout(0, 0, 500, 500);
        choice.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent camera = shadowOf(thread).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = file(thread, "shot.png", true);
        // The capture result carries the shot as a file URI in the data.
        shadowOf(thread).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));

        // With the backend stopped, the upload started by the preview fails.
        backend.stop();
        Almanac failed = preview(thread, "Science: label the diagram.");
        // Status -1 and the date "Failed" mark a post that stays in the thread for a retry.
        assertEquals(-1, failed.getStatus());
        assertEquals("Failed", failed.getDate());

        // A new backend on the same port replaces the stopped one, and the field is reassigned so
        // later store reads use it.
        backend = Backend.start(18080);
        thread.finish();
        CreateHomework reopened = loaded(Robolectric.buildActivity(CreateHomework.class, thread.getIntent()).setup().get());
        // The failed post survives the reload as the eleventh item, index 10.
        assertEquals(11, reopened.activities.size());
        Almanac post = reopened.activities.get(10);
        assertEquals("Science: label the diagram.", post.getHomework());
        RecyclerView list = reopened.findViewById(R.id.recyclerView);
        // Scrolling and idling bind row 10, so its reupload button can be found.
        list.scrollToPosition(10);
        shadowOf(Looper.getMainLooper()).idle();
        View retry = list.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.reupload);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        // The retry starts PostingService again, which is run by hand as in preview.
        Robolectric.buildIntentService(PostingService.class, shadowOf(reopened).getNextStartedService()).create().startCommand(0, 1);
        waitFor("sent", () -> post.getStatus() == 1);
        // The camera post arrives with its one image.
        assertEquals(1, inParentsFeed(3, "Science: label the diagram.").getJSONArray("media").length());
        reopened.finish();
        // A further reload still shows 11 items, so the retried post is not duplicated.
        assertEquals(11, loaded(Robolectric.buildActivity(CreateHomework.class, thread.getIntent()).setup().get()).activities.size());
    }

    @Test
    public void teacherEditsADiaryEntryAndAddsADocument() throws Exception {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentDiary diary = (FragmentDiary) openMenu(home, 24);
        RecyclerView list = diary.getView().findViewById(R.id.updates);
        // The teacher's diary has exactly one entry, which is opened through its ivEdit button.
        waitFor("diary", () -> list.getAdapter().getItemCount() == 1);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivEdit).performClick();
        // The edit intent is peeked so its result can be delivered back to home later, which
        // refreshes the diary.
        Intent editIntent = shadowOf(home).peekNextStartedActivity();
        AddMoreImage edit = next(home, AddMoreImage.class);
        // The editor opens filled with the entry's current text.
        assertEquals("Science project ideas for the week.", text(edit.findViewById(android.R.id.content), R.id.msg));

        HostMedia.install();
        edit.findViewById(R.id.ivAttach).performClick();
        // Documents come back under SELECTED_DOCS, not SELECTED_PHOTOS.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("SELECTED_DOCS", new ArrayList<>(List.of(file(edit, "ideas.pdf", false).getPath()))));
        type(edit, R.id.msg, "Science project ideas, with the list attached.");
        edit.findViewById(R.id.send).performClick();
        Intent service = shadowOf(edit).getNextStartedService();
        assertEquals(EditDiaryService.class.getName(), service.getComponent().getClassName());
        // As on a phone, the edit is made on the service's worker thread.
        Robolectric.buildIntentService(EditDiaryService.class, service).create().get().onStartCommand(service, 0, 1);
        // The wait ends only when the editor finishes after the save.
        waitFor("saved", edit::isFinishing);

        // Record 1006 in the store is the edited entry: its text is replaced and the PDF is added
        // after the one media item it had, two in all.
        JSONObject stored = backend.store().find("activities", 1006);
        assertEquals("Science project ideas, with the list attached.", stored.getString("description"));
        assertEquals(2, stored.getJSONArray("media").length());
        assertEquals("%PDF-1.4 test document", get(stored.getJSONArray("media").getJSONObject(1).getString("file_name")));
        // A RESULT_OK to home stands for the editor closing, and the diary must then reload with
        // the new text.
        shadowOf(home).receiveResult(editIntent, Activity.RESULT_OK, null);
        waitFor("refreshed", () -> !diary.isLoading() && diary.getAlmanacList().size() == 1
                && diary.getAlmanacList().get(0).getHomework().startsWith("Science project ideas, with"));

        // Two more edits, the second sent while the first one's files are still uploading.
        List<Intent> edits = new ArrayList<>();
        // Each pass opens the editor again, attaches two PDFs and sends, keeping the service
        // intent without running it.
        for (String text : new String[]{"first", "second"}) {
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivEdit).performClick();
            AddMoreImage again = next(home, AddMoreImage.class);
            again.findViewById(R.id.ivAttach).performClick();
            shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS",
                    new ArrayList<>(List.of(file(again, text + "-a.pdf", false).getPath(), file(again, text + "-b.pdf", false).getPath()))));
            type(again, R.id.msg, text);
            again.findViewById(R.id.send).performClick();
            edits.add(shadowOf(again).getNextStartedService());
        }
        List<Integer> results = new ArrayList<>();
        // Only broadcasts on the creation action that carry a result extra are counted.
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("result")) results.add(intent.getIntExtra("result", 0));
            }
        }, new IntentFilter("com.zennolix.activities.creation"));
        // One service instance gets both commands, start ids 1 and 2, so the second arrives while
        // the first one's uploads are still running.
        EditDiaryService editing = Robolectric.buildIntentService(EditDiaryService.class, edits.get(0)).create().get();
        editing.onStartCommand(edits.get(0), 0, 1);
        editing.onStartCommand(edits.get(1), 0, 2);
        waitFor("both saved", () -> results.size() == 2);
        // Both report 1 and the stored text is "second", so the edits are applied in the order
        // they were sent.
        assertEquals(List.of(1, 1), results);
        assertEquals("second", backend.store().find("activities", 1006).getString("description"));
    }
}
