/*
 * Signs in as a parent and opens the school info page. It checks the loaded description, a
 * three-page picture pager matched by three bullet views, and that the pager starts at item 0 and
 * moves to item 1 once five seconds of main-looper time pass.
 */
package app.schoolinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import java.time.Duration;

import org.junit.Test;

import testutil.AppTest;

public class SchoolInfoTest extends AppTest {

    /** A parent reads about the school; its three pictures advance every 5 s, one bullet per picture. */
    @Test
    public void parentSeesAboutUsAndSlideshow() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        SchoolInfoFragment page = (SchoolInfoFragment) openMenu(home, 10);
        // The description fills in after the page opens, so the check waits until it is non-empty
        // before reading it.
        waitFor("school info", () -> !text(page.getView(), R.id.description).isEmpty());
        assertTrue(text(page.getView(), R.id.description).startsWith("Demo Public School, North Campus, was founded"));
        ViewPager pager = page.getView().findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((LinearLayout) page.getView().findViewById(R.id.bulletsLay)).getChildCount());
        assertEquals(0, pager.getCurrentItem());
        // idleFor runs the main-looper tasks due within the next 5 s; reading item 1 afterwards
        // shows that exactly one slideshow step fell in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
    }
}
