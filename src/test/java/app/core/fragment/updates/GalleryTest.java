/*
 * Checks the event gallery (menu 9) for a teacher: two event cards newest first, each with a photo
 * count in singular or plural form. Tapping the second card starts the picture viewer. The test
 * then reads the viewer's title and the picture list it was handed as an intent extra.
 */
package app.core.fragment.updates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.cmmpsDujana.R;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import testutil.AppTest;

public class GalleryTest extends AppTest {

    /** A teacher sees the session's events, newest first, and opens one event's pictures. */
    @Test
    public void teacherOpensAnEventsPictures() {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        AlmanacUpdatesFragment page = (AlmanacUpdatesFragment) openMenu(home, 9);
        RecyclerView grid = page.getView().findViewById(R.id.updates);
        // Two cards: "Annual Day" first with "1 photo", then the sports day with "2 photos", which
        // shows the count text switches between singular and plural.
        waitFor("events", () -> grid.getChildCount() == 2);
        assertEquals("Annual Day", text(grid.getChildAt(0), R.id.title));
        assertEquals("1 photo", text(grid.getChildAt(0), R.id.count));
        View sportsDay = grid.getChildAt(1);
        assertEquals("2 photos", text(sportsDay, R.id.count));

        sportsDay.performClick();
        // Robolectric records started activities instead of running them, so the test waits until
        // the click has queued one.
        waitFor("pictures", () -> shadowOf(home).peekNextStartedActivity() != null);
        ShowImages viewer = next(home, ShowImages.class);
        // The title "1 of 2" means the viewer opened on the first of the event's two pictures.
        assertEquals("1 of 2", viewer.getSupportActionBar().getTitle().toString());
        // The "gallery" extra is a serializable list of string maps; the cast is unchecked, so a
        // different extra type would fail here at runtime.
        List<HashMap<String, String>> pictures = (List<HashMap<String, String>>) viewer.getIntent().getSerializableExtra("gallery");
        // The second picture's "image_name" holds a full URL on the test backend, not a bare file
        // name.
        assertEquals("http://127.0.0.1:18080/s3/udteschool/seed/Gallery/IMG_sports_day_2.png", pictures.get(1).get("image_name"));
    }
}
