package app.eclasses;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

public class EclassTest extends AppTest {

    /** A parent sees the newest videos, ten a page (the grid asks for the next page as its end nears), and opens one. */
    @Test
    public void parentPagesAndOpensAVideo() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        // Registers an activity with a default-category ACTION_VIEW filter for the https scheme,
        // so the package manager can resolve the video link the click sends.
        ComponentName player = new ComponentName("video.app", "video.app.Play");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(player, links);
        EclassFragment page = (EclassFragment) openMenu(home, 13);
        RecyclerView grid = page.getView().findViewById(R.id.updates);
        // Fourteen items are ten from the first page plus four from the second; the wait also
        // needs laid-out children so the click below has a view to hit.
        waitFor("two pages", () -> page.getContentItems().size() == 14 && grid.getChildCount() > 0);
        assertEquals("Long division", page.getContentItems().get(0).get("title"));
        // Index 10 is the first item of the second page, so "Decimals" shows that the next page
        // was appended after the first.
        assertEquals("Decimals", page.getContentItems().get(10).get("title"));
        assertEquals("Fractions", page.getContentItems().get(13).get("title"));

        grid.getChildAt(0).performClick();
        // The started activity is a wrapper, so the view intent is taken from its EXTRA_INTENT and
        // its data string is checked against the link of the first (newest) video.
        Intent view = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.youtube.com/watch?v=demo14", view.getDataString());
    }

    /** Choosing a content type lists only that type's videos. */
    @Test
    public void aContentTypeFiltersTheList() {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        EclassFragment page = (EclassFragment) openMenu(home, 13);
        // Both the four content types and the first fourteen videos must be loaded before the
        // filter sheet is opened, or the sheet could be empty.
        waitFor("types", () -> page.getDocumentTypes().size() == 4 && page.getContentItems().size() == 14);
        page.getView().findViewById(R.id.tvFilter).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        // Row 2 of the type sheet is Science, which has five videos; the label and the first title
        // are checked below.
        shadowOf(types).performItemClick(2);
        waitFor("science", () -> page.getContentItems().size() == 5);
        assertEquals("Science", text(page.getView(), R.id.tvFilter));
        assertEquals("The water cycle", page.getContentItems().get(0).get("title"));
    }
}
