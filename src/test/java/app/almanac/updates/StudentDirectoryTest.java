/*
 * Exercises the student directory (menu 21) as a class teacher who edits a student and as a parent
 * who may only view. The teacher test points the S3 client at the test backend and answers the
 * photo picker with one generated image. It waits for the upload, changes the mobile number and
 * checks the saved records.
 */
package app.almanac.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.util.CloudStorage;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** Student directory, the home screen's menu 21. */
public class StudentDirectoryTest extends AppTest {

    private AlmanacUpdatesFragment open(HomeScreen home, int rows) {
        AlmanacUpdatesFragment page = (AlmanacUpdatesFragment) openMenu(home, 21);
        RecyclerView list = page.getView().findViewById(R.id.updates);
        // The check on getChildCount is needed too, because the adapter can reach the row count
        // before RecyclerView has laid out any row, and getChildAt(0) would then return null.
        waitFor("students", () -> list.getAdapter().getItemCount() == rows && list.getChildCount() > 0);
        return page;
    }

    /** The class teacher of 5-A changes a student's photo and mobile number; the server keeps both. */
    @Test
    public void classTeacherEditsAStudent() throws Exception {
        HomeScreen home = signIn("dps01", "teacher", "teacher123");
        // Sends S3 uploads to the backend's s3 path, so the saved image URL starts with baseUrl
        // plus "s3", as the final asserts require.
        CloudStorage.getS3Client(home).setEndpoint(ApiClient.baseUrl + "s3");
        AlmanacUpdatesFragment page = open(home, 3);
        assertEquals("Class 5-A", text(page.getView(), R.id.tvFilter));
        View row = ((RecyclerView) page.getView().findViewById(R.id.updates)).getChildAt(0);
        LinearLayout fields = row.findViewById(R.id.llFileds);
        assertEquals("Roll No.", text(fields.getChildAt(0), R.id.tvName));
        assertEquals("Aarav", text(fields.getChildAt(1), R.id.tvValue));
        // The fourth field of this student's row is hidden.
        assertEquals(View.GONE, fields.getChildAt(3).getVisibility());
        assertEquals("App Downloaded : No", text(row, R.id.tvAppliation));

        row.findViewById(R.id.tvUpdate).performClick();
        // Commits the pending fragment transaction at once, so findFragmentByTag can find the
        // dialog.
        home.getSupportFragmentManager().executePendingTransactions();
        StudentDetailsDialog dialog = (StudentDetailsDialog) home.getSupportFragmentManager()
                .findFragmentByTag(StudentDetailsDialog.class.getName());
        // Both storage permissions are granted before the edit icon is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.getView().findViewById(R.id.ivEditImage).performClick();
        MaterialDialog source = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Robolectric gives the chooser's list no real layout, so it is measured and laid out by
        // hand. Without this, findViewHolderForAdapterPosition(1) returns null. Position 1 is the
        // second source option.
        source.getRecyclerView().measure(0, 0);
        source.getRecyclerView().layout(0, 0, 500, 500);
        source.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        // The picker's answer: one photo.
        File photo = new File(home.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 40x30 JPEG to the cache directory, so the upload has a real file to read.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // Answers the activity started by the tap with RESULT_OK and the photo's path under
        // SELECTED_PHOTOS, the way the picker would.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
        View uploading = dialog.getView().findViewById(R.id.uploadingBar);
        // The uploading bar is hidden once the upload has finished.
        waitFor("photo uploaded", () -> uploading.getVisibility() == View.GONE);
        LinearLayout form = dialog.getView().findViewById(R.id.llFields);
        String dob = "";
        // Fields are matched by their hint, not by position: "Mobile No." gets a new value and
        // "DOB" is read back.
        for (int i = 0; i < form.getChildCount(); i++) {
            EditText box = (EditText) form.getChildAt(i);
            if ("Mobile No.".contentEquals(box.getHint())) box.setText("9000000001");
            if ("DOB".contentEquals(box.getHint())) dob = box.getText().toString();
        }
        assertEquals("12-04-2014", dob);
        dialog.getView().findViewById(R.id.tvUpdate).performClick();
        JSONObject student = backend.store().find("students", 301);
        // The student object is fetched once and then polled, so the test depends on the store
        // updating that object in place.
        waitFor("saved", () -> "9000000001".equals(student.optString("mobile_no")));
        assertTrue(student.getString("image").startsWith(ApiClient.baseUrl + "s3/udteschool/dps01/Users/Images/IMG_"));
        assertEquals("12 Lake View, Jaipur", backend.store().find("student_profiles", 301).getString("permanent_address"));
        // The form shows the date of birth as day-month-year; the server stores it as
        // year-month-day.
        assertEquals("2014-04-12", student.getString("dob"));
    }

    /** A parent sees only the chosen child, without the section filter and without edit. */
    @Test
    public void parentSeesOwnChildReadOnly() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        AlmanacUpdatesFragment page = open(home, 1);
        View row = ((RecyclerView) page.getView().findViewById(R.id.updates)).getChildAt(0);
        // For a parent the section filter, the edit button and "view more" are all hidden, and the
        // child's app-downloaded flag reads Yes.
        assertEquals(View.GONE, page.getView().findViewById(R.id.tvFilter).getVisibility());
        assertEquals("Aarav", text(((LinearLayout) row.findViewById(R.id.llFileds)).getChildAt(1), R.id.tvValue));
        assertEquals(View.GONE, row.findViewById(R.id.tvUpdate).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tvViewMore).getVisibility());
        assertEquals("App Downloaded : Yes", text(row, R.id.tvAppliation));
    }
}
