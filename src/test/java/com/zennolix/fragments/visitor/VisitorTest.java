/*
 * Covers the visitor register from the gate desk and from a visited teacher. The desk adds a
 * visitor through the AddVisitorDetail form, choosing whom to contact from pop-up menus and taking
 * a photo and a document with a camera activity registered by the test, then checks the stored row
 * and the uploaded image. It also verifies a visitor by code, searches the register by text and by
 * date range, and gets a message for an unknown code. Helpers reach the form's private pop-up menu
 * by reflection and read results from the backend's visitors table.
 */
package com.zennolix.fragments.visitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.storage.StoragePaths;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.Visitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import testutil.AppTest;

/** Visitors (menu 25): the desk registers and verifies visitors, the person visited sees them. */
public class VisitorTest extends AppTest {

    /**
     * Signs in, opens the visitor menu and waits until the list holds the expected number of
     * visitors, which differs by role.
     */
    private VisitorListFragment openVisitors(String user, String password, int count) {
        HomeScreen home = signIn("dps01", user, password);
        VisitorListFragment list = (VisitorListFragment) openMenu(home, 25);
        waitFor("visitors", () -> list.getVisitors().size() == count);
        return list;
    }

    /**
     * Reads a private field of the form by reflection, and the caller casts the result.
     */
    private static Object field(AddVisitorDetail form, String name) throws Exception {
        Field field = AddVisitorDetail.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(form);
    }

    /** Picks the item of the form's open pop-up menu. */
    private static void choose(AddVisitorDetail form, String title) throws Exception {
        // getTitle returns a CharSequence, so contentEquals compares it with the wanted title, and
        // performItemAction runs the item as a tap would.
        MenuBuilder menu = (MenuBuilder) ((PopupMenu) field(form, "popupMenu")).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        // An absent title fails the test, with that title in the message.
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the view that opens the camera, which writes a picture of this size where the form asked, and returns OK. */
    private static void shoot(AddVisitorDetail form, int view, int width, int height) throws Exception {
        form.findViewById(view).performClick();
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture goes into the capture directory under the last path segment of the URI the
        // form passed, so the file the form expects is the one that gets the bytes.
        try (OutputStream out = new FileOutputStream(new File(StoragePaths.captureDir, output.getLastPathSegment()))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No result data is sent; with EXTRA_OUTPUT given, the picture exists only in that file.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The desk's OTP dialog with the visitors found for the code. */
    private static RecyclerView searchCode(VisitorListFragment list, String code) {
        // The first fab opens the action list, and the second opens the code dialog.
        list.getHomeScreen().findViewById(R.id.fbFab).performClick();
        list.getHomeScreen().findViewById(R.id.fbFab2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtOTP)).setText(code);
        dialog.findViewById(R.id.btnSearch).performClick();
        RecyclerView rows = dialog.findViewById(R.id.mRecyclerView);
        // Measuring at 800 wide and at most 800 high gives the list a size; callers still lay it
        // out before asking for view holders.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        return rows;
    }

    /**
     * Backend rows whose name matches exactly, used to find the visitor the form stored.
     */
    private List<JSONObject> visitors(String name) {
        return backend.store().select("visitors", v -> name.equals(v.optString("name")));
    }

    @Test
    public void deskRegistersAVisitorWithAPhoto() throws Exception {
        VisitorListFragment list = openVisitors("gate", "gate123", 2);
        HomeScreen home = list.getHomeScreen();
        home.findViewById(R.id.fbFab).performClick();
        assertEquals("Add visitor", ((TextView) home.findViewById(R.id.fbFab1)).getText().toString());
        home.findViewById(R.id.fbFab1).performClick();
        AddVisitorDetail form = next(home, AddVisitorDetail.class);
        type(form, R.id.name, "Kiran Bedi");
        type(form, R.id.mobile, "9876512345");
        type(form, R.id.address, "9 Mall Road");
        type(form, R.id.purpose, "Discuss marks");
        form.findViewById(R.id.tvContactTo).performClick();
        choose(form, "Staff");
        form.findViewById(R.id.tvClassSection).performClick();
        waitFor("classes", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView classes = ShadowDialog.getLatestDialog().findViewById(R.id.mBottomList);
        // Position 1 is clicked directly on the ListView, which selects Class 5-A.
        classes.performItemClick(null, 1, 1);
        assertEquals("Class 5-A", ((android.widget.TextView) form.findViewById(R.id.tvClassSection)).getText().toString());
        form.findViewById(R.id.tvStudentStaff).performClick();
        // The people menu fills only after a load, so its item is chosen once the loading
        // indicator is gone.
        waitFor("people", () -> form.findViewById(R.id.loading).getVisibility() == View.GONE);
        choose(form, "Anita Verma");

        // The camera app writes the photo where the form asked, and returns OK.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // StoragePaths is fixed when first loaded in this JVM (maybe by an earlier test): the file
        // provider that hands its photo file to the camera must use the same storage root.
        ShadowEnvironment.setExternalStorageDirectory(new File(StoragePaths.rootDir).getParentFile().toPath());
        // FileProvider caches its path configuration per authority, so the cache is emptied for
        // the new storage root to be read again.
        Field providers = FileProvider.class.getDeclaredField("sCache");
        providers.setAccessible(true);
        ((Map<?, ?>) providers.get(null)).clear();
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        shadowOf(form.getPackageManager()).addActivityIfNotPresent(camera);
        // The registered camera gets the capture action with the default category, which an
        // implicit activity intent needs in order to resolve.
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(form.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        // The photo is 40 by 30, wider than tall, and the document is 60 by 80, taller than wide,
        // so the stored image's shape tells which one was kept.
        shoot(form, R.id.tvTakePhoto, 40, 30);
        // A document taken after the photo does not take the photo's place.
        shoot(form, R.id.tvDocument, 60, 80);
        form.findViewById(R.id.tvSave).performClick();
        waitFor("visitor stored", () -> visitors("Kiran Bedi").size() == 1);

        JSONObject stored = visitors("Kiran Bedi").get(0);
        // The stored target user and role come from the Staff and Anita Verma choices made above.
        assertEquals(101, stored.getInt("to_user_id"));
        assertEquals(16, stored.getInt("to_role_id"));
        assertEquals("Anita Verma", stored.getString("contact_person"));
        assertTrue(stored.getString("photo").contains("/Visitors/Images/"));
        try (InputStream photo = new URL(stored.getString("photo")).openStream()) {
            byte[] bytes = photo.readAllBytes();
            assertTrue(bytes.length > 0);
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            assertTrue("the landscape photo, not the portrait document", image.getWidth() > image.getHeight());
        }
        // A refresh reloads the list, and the new visitor comes first among three.
        list.onRefresh();
        waitFor("list refreshed", () -> list.getVisitors().size() == 3 && list.getVisitors().get(0).name.equals("Kiran Bedi"));
    }

    @Test
    public void deskVerifiesAVisitorByTheCode() throws Exception {
        VisitorListFragment list = openVisitors("gate", "gate123", 2);
        RecyclerView rows = searchCode(list, "482913");
        waitFor("visitor found", () -> list.getOtpVisitors().size() == 1);
        // Laying the list out after the result arrives creates the row views the verify tap needs.
        rows.layout(0, 0, 800, 800);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvVerify).performClick();
        waitFor("verified", () -> backend.store().find("visitors", 1).optInt("is_verified") == 1);

        // Verification also fills the out time, which must no longer read as the text null.
        assertFalse(backend.store().find("visitors", 1).getString("out_time").equals("null"));
        list.onRefresh();
        waitFor("list refreshed", () -> list.getVisitors().get(0).isVerified == 1);
    }

    @Test
    public void deskSearchesTheRegisterByNameOrMobile() throws Exception {
        VisitorListFragment list = openVisitors("gate", "gate123", 2);
        ((EditText) list.getView().findViewById(R.id.edtSearch)).setText("98765000");
        ((EditText) list.getView().findViewById(R.id.edtPurpose)).setText("pick");
        // Mobile and purpose filters together narrow the two visitors down to Seema Rao.
        list.getView().findViewById(R.id.tvSearch).performClick();
        waitFor("searched", () -> list.getVisitors().size() == 1);
        assertEquals("Seema Rao", list.getVisitors().get(0).name);

        // A date range ends on the day picked: yesterday's visitor is in it.
        ((EditText) list.getView().findViewById(R.id.edtSearch)).setText("");
        ((EditText) list.getView().findViewById(R.id.edtPurpose)).setText("");
        // Both text filters are now empty, so only the picked date range decides the result.
        list.getView().findViewById(R.id.ivCalendar).performClick();
        pickRange((AlertDialog) ShadowDialog.getLatestDialog(), 5, 1);
        waitFor("date range", () -> list.getVisitors().size() == 2);
    }

    @Test
    public void unknownCodeFindsNoVisitor() {
        VisitorListFragment list = openVisitors("gate", "gate123", 2);
        searchCode(list, "111111");
        waitFor("message", () -> "No visitor found for this verification code".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown code leaves the found-visitor list empty as well as showing the message.
        assertTrue(list.getOtpVisitors().isEmpty());
    }

    @Test
    public void visitedTeacherSeesOnlyTheirVisits() {
        VisitorListFragment list = openVisitors("teacher", "teacher123", 1);
        Visitor visit = list.getVisitors().get(0);
        assertEquals("Mohit Arora", visit.name);
        assertEquals("Meet class teacher", visit.purpose);
        // The person visited gets no filter bar.
        assertEquals(View.GONE, list.getView().findViewById(R.id.llFilter).getVisibility());
    }
}
