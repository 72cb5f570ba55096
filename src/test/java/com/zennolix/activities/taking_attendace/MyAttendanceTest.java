/*
 * Checks the staff location check reached from the side menu. The test grants fine-location
 * permission, enables the GPS provider and opens MyAttendance. The helper at() then feeds
 * simulated fixes through the shadow LocationManager and idles the main looper, so the screen's
 * status text and dialog update before each assertion.
 */
package com.zennolix.activities.taking_attendace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** A staff member's location, from the home screen's side menu, is checked against the school's. */
public class MyAttendanceTest extends AppTest {

    private static void at(LocationManager manager, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Each fix is given the current time as its timestamp.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the simulated fix to the screen's listeners before the caller checks the
        // status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void staffSeeWhetherTheyAreOnTheSchoolPremises() {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        // Permission is granted and the provider enabled before the screen opens, so it can start
        // listening for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        clickSideMenu(home, "Location Check");
        MyAttendance screen = next(home, MyAttendance.class);

        at(manager, 28.6140, 77.2091);
        assertEquals(screen.getString(R.string.in_school_premises), text(screen.getWindow().getDecorView(), R.id.tvStatus));

        screen.findViewById(R.id.submit).performClick();
        // This point is 0.0099° of latitude north of the first, about 1.1 km, since one degree is
        // about 111 km. The 0.0001° longitude change adds only about 10 m.
        at(manager, 28.6239, 77.2090);
        assertEquals(screen.getString(R.string.outside_school_premises), text(screen.getWindow().getDecorView(), R.id.tvStatus));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // (?s) lets .* match across the line breaks. The pattern accepts any distance from 1000 to
        // 1199 m.
        assertTrue(message.getText().toString(), message.getText().toString().matches("(?s).*\\nYou are 1[01]\\d\\d m from the school\\."));
    }
}
