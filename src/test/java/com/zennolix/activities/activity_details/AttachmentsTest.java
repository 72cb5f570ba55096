/*
 * Drives a parent's session from the updates feed into three activity detail screens and checks
 * what a tap on the first attachment tile starts in each. The open helper clicks the feed row
 * whose homework text starts with a prefix, and tile waits for the detail grid to bind a tile
 * before returning it. A @Before step points the shadowed external storage back at the parent of
 * StoragePaths.rootDir and empties FileProvider's cached roots. The one test then covers the image
 * gallery and its share chooser, the video player across a rotation and a background cycle, and a
 * PDF download compared byte for byte with the server's copy.
 */
package com.zennolix.activities.activity_details;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.storage.StoragePaths;

import com.google.android.exoplayer2.ui.PlayerView;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.player.PlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import testutil.AppTest;

/** An activity's detail screen opens its image, video and document attachments. */
public class AttachmentsTest extends AppTest {

    /**
     * Index i is used both for the fragment's almanac list and as the adapter position, so the two
     * are taken to be in the same order. The first row whose homework starts with text is clicked;
     * if none matches, an AssertionError names the prefix.
     */
    private DetailsScreen open(HomeScreen home, String text) {
        // The cast fails with ClassCastException if menu index 1 is not the updates fragment.
        almanac.menu.AlmanacUpdatesFragment feed = (almanac.menu.AlmanacUpdatesFragment) openMenu(home, 1);
        RecyclerView list = feed.getView().findViewById(R.id.updates);
        // Both conditions are needed: rows must be shown and no load may still be running.
        waitFor("feed", () -> list.getAdapter().getItemCount() > 0 && !feed.isLoading());
        for (int i = 0; i < feed.getAlmanacList().size(); i++) {
            if (feed.getAlmanacList().get(i).getHomework().startsWith(text)) {
                // Scrolling first lets the RecyclerView bind an off-screen row, so
                // findViewHolderForAdapterPosition can return a holder instead of null.
                list.scrollToPosition(i);
                waitFor("row", () -> true);
                int row = i;
                list.findViewHolderForAdapterPosition(row).itemView.performClick();
                return next(home, DetailsScreen.class);
            }
        }
        throw new AssertionError("no activity " + text);
    }

    /**
     * Every caller here passes position 0, the first attachment.
     */
    private View tile(DetailsScreen details, int position) {
        RecyclerView grid = details.findViewById(R.id.mRecyclerView);
        waitFor("grid", () -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * StoragePaths keeps the external folder of the first test of the run that read it, and
     * FileProvider keeps the roots it first saw: this test's external storage is put back there.
     */
    @Before
    public void sameExternalStorage() throws Exception {
        // The directory is set so that rootDir is again one level inside the shadowed external
        // storage.
        ShadowEnvironment.setExternalStorageDirectory(Path.of(StoragePaths.rootDir).getParent());
        // sCache is static, so it is read with a null receiver; setAccessible lets the reflective
        // read pass access checks.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void opensTheImageGalleryTheVideoPlayerAndTheDownloadedDocument() throws Exception {
        // Granted on the application shadow before sign-in, so every screen opened later sees both
        // permissions.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeScreen home = signIn("dps01", "parent", "parent123");
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Share");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND, "image/*");
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(sharer, sends);

        DetailsScreen details = open(home, "Maths: exercise 4.2");
        tile(details, 0).performClick();
        ShowImages gallery = next(details, ShowImages.class);
        List<HashMap<String, String>> images = (List<HashMap<String, String>>) gallery.getIntent().getSerializableExtra("gallery");
        // The gallery gets its pages as a serializable list of maps, and the first map's
        // image_name is the stub server's URL for this activity's image.
        assertEquals("http://127.0.0.1:18080/s3/udteschool/seed/Images/IMG_homework.png", images.get(0).get("image_name"));
        // Turned, the gallery still has its pages.
        ShowImages turned = Robolectric.buildActivity(ShowImages.class, gallery.getIntent()).setup().recreate().get();
        // The recreated ViewPager must have as many pages as the list in the intent, so the pages
        // are rebuilt from the intent extras.
        assertEquals(images.size(), ((ViewPager) turned.findViewById(R.id.viewpager)).getAdapter().getCount());
        Thread.sleep(2100);
        // The share action is triggered through onOptionsItemSelected with a RoboMenuItem, without
        // inflating the toolbar menu.
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        waitFor("shared", () -> shadowOf(gallery).peekNextStartedActivity() != null);
        // A chooser intent carries the real send intent as EXTRA_INTENT, so the action is read
        // from there.
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());

        details = open(home, "Science: watch the video");
        tile(details, 0).performClick();
        // The intent is peeked, not consumed, so next can still take it and the same intent builds
        // a second player below.
        Intent video = shadowOf(details).peekNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/s3/udteschool/seed/Videos/VID_event.mp4",
                next(details, PlayerActivity.class).getIntent().getStringExtra("path"));
        // Back from the background, the player is built again with the video.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, video).setup().pause().stop().restart().start().resume().get();
        // Exactly one media item means the player rebuilt after restart holds the video once,
        // neither zero times nor twice.
        assertEquals(1, ((PlayerView) player.findViewById(R.id.player_view)).getPlayer().getMediaItemCount());

        details = open(home, "School will remain closed");
        tile(details, 0).performClick();
        File pdf = new File(StoragePaths.filesDir, "FILE_notice.pdf");
        // The download runs asynchronously; the length check means an empty, just-created file
        // does not end the wait.
        waitFor("download", () -> pdf.length() > 0);
        // The expected bytes come from a path relative to the working directory, so the test must
        // run from the project root.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/server/data/s3/udteschool/seed/Files/FILE_notice.pdf")), Files.readAllBytes(pdf.toPath()));
    }
}
