/*
 * Tests the live-stream channel page: playing a channel hands the stream URL to the page's player
 * and counts the channel's remaining time down each second, and expanding moves playback to
 * FullViewStreaming and back without the page losing its value. A second test moves the parent's
 * child to another class and checks that only that class's channels are listed. Time is driven by
 * advancing the main looper's clock, not by real waiting.
 */
package com.zennolix.fragments.livestreaming;

import static host.AppHost.delivered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.ApiClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import testutil.AppTest;

public class StreamChannelsTest extends AppTest {

    /**
     * Advances the main looper's clock by the given seconds and runs each task that falls due;
     * zero runs only what is due now.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A teacher plays a channel: the player is handed its stream, its 30 minutes count down, and
     * the full view, playing it on its surface, hands back what is left.
     */
    @Test
    public void allowanceCountsDownAndSurvivesTheFullView() {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        StreamChannelsFragment page = (StreamChannelsFragment) openMenu(home, 11);
        waitFor("channels", () -> page.getChannels().size() == 3);
        assertEquals("Morning Assembly(Daily)", text(page.getView(), R.id.tvFilter));

        page.getView().findViewById(R.id.ivPlay).performClick();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ivExpand).getVisibility());
        String stream = ApiClient.baseUrl + "s3/udteschool/seed/Videos/VID_event.mp4";
        assertEquals(stream, page.player.getCurrentMediaItem().playbackProperties.uri.toString());
        // Due tasks run before sampling, so the ten seconds that follow account for exactly the
        // 10000 ms asserted.
        idle(0);
        long started = page.getChannels().get(0).timeLeftMillis;
        idle(10);
        assertEquals(started - 10000, page.getChannels().get(0).timeLeftMillis);

        page.getView().findViewById(R.id.ivExpand).performClick();
        // Read before the full view starts, because this is the value the page must show again
        // after returning.
        long left = page.getChannels().get(0).timeLeftMillis;
        IntentForResult full = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2224, full.requestCode);
        // The page gives up its player while the full view plays.
        assertNull(page.player);
        ActivityController<FullViewStreaming> player = Robolectric.buildActivity(FullViewStreaming.class, delivered(full.intent)).setup();
        ((TextureView) player.get().findViewById(R.id.textureView)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        assertEquals(stream, player.get().player.getCurrentMediaItem().playbackProperties.uri.toString());
        idle(20);
        player.get().onBackPressed();
        assertNull(player.get().player);
        shadowOf(home).receiveResult(full.intent, Activity.RESULT_CANCELED, delivered(shadowOf(player.get()).getResultIntent()));
        // Checked before the looper runs again, so no countdown step has touched the returned
        // value yet.
        assertEquals(left, page.getChannels().get(0).timeLeftMillis);
        idle(0);
        idle(5);
        // Five seconds cost 6000 ms here: the restarted countdown takes one step at once and then
        // one per second.
        assertEquals(left - 6000, page.getChannels().get(0).timeLeftMillis);
    }

    /** A parent sees only the channels of the child's class; one without a stream is reported unavailable. */
    @Test
    public void parentSeesTheClassChannelsOnly() throws Exception {
        // The child's class is changed in the backend before sign-in, so the parent's channels
        // follow the new class.
        backend.store().find("students", 301).put("class_section_id", 3);
        HomeScreen home = signIn("dps01", "parent", "parent123");
        StreamChannelsFragment page = (StreamChannelsFragment) openMenu(home, 11);
        waitFor("channels", () -> page.getChannels().size() == 2);
        page.getView().findViewById(R.id.tvFilter).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        shadowOf(list).performItemClick(1);
        assertEquals("Class 6 Live(School hours)", text(page.getView(), R.id.tvFilter));
        assertTrue(page.getView().findViewById(R.id.ivExpand).getVisibility() != View.VISIBLE);
    }
}
