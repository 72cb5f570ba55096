/*
 * Drives the syllabus page through the shared AppTest sign-in and menu helpers. A parent taps a
 * subject and the test catches the PDF view intent the app starts; a teacher gets one row per
 * class-paper. The parent case first fakes an installed PDF viewer, points Robolectric's external
 * storage at the app's storage root and grants storage permissions before opening the page.
 */
package app.syllabus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.StoragePaths;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import testutil.AppTest;

public class SyllabusTest extends AppTest {

    /** A parent sees the child's subjects; tapping one downloads its syllabus and offers a PDF viewer. */
    @Test
    public void parentOpensASubjectsSyllabus() throws Exception {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        // A made-up activity with a PDF view filter, so the package manager can resolve the app's
        // view intent instead of finding no handler.
        ComponentName viewer = new ComponentName("pdf.viewer", "pdf.viewer.View");
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        // StoragePaths keeps the storage of the first test run in this JVM; FileProvider must share it.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.rootDir).getParent());
        // FileProvider keeps parsed path roots per authority in the static sCache map; emptying it
        // by reflection makes the next URI build read the external directory set above.
        Field providerCache = FileProvider.class.getDeclaredField("sCache");
        providerCache.setAccessible(true);
        ((Map<?, ?>) providerCache.get(null)).clear();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SyllabusFragment page = (SyllabusFragment) openMenu(home, 20);
        RecyclerView list = page.getView().findViewById(R.id.updates);
        waitFor("subjects", () -> list.getChildCount() == 3);
        assertEquals("Mathematics", text(list.getChildAt(1), R.id.name));

        list.getChildAt(1).performClick();
        waitFor("viewer", () -> shadowOf(home).peekNextStartedActivity() != null);
        // The started intent carries the real view intent in EXTRA_INTENT, as a chooser does, so
        // the type and file name are read from the inner intent.
        Intent view = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("FILE_syllabus_5_maths.pdf", view.getData().getLastPathSegment());
    }

    /** A teacher sees a class-paper row for each paper she teaches that has a syllabus. */
    @Test
    public void teacherSeesHerClassesPapers() {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        SyllabusFragment page = (SyllabusFragment) openMenu(home, 20);
        RecyclerView list = page.getView().findViewById(R.id.updates);
        // A teacher's list holds three rows, ordered so that Class 5-A English comes first and
        // Class 6-A Mathematics last.
        waitFor("rows", () -> list.getChildCount() == 3);
        assertEquals("Class 5-A-English", text(list.getChildAt(0), R.id.name));
        assertEquals("Class 6-A-Mathematics", text(list.getChildAt(2), R.id.name));
    }
}
