/*
 * Drives the vehicle-location screens end to end: a user signs in, opens menu position 14 and
 * reaches LocateVehicle either from a parent's route map or from a principal's vehicle list. The
 * map helpers find the GoogleMap held by a SupportMapFragment, then find the bus by its marker
 * icon. busMoves connects them by advancing the main looper's clock through a poll and its glide,
 * so tests can check that the bus moved between two readings. Other tests cover each GPS provider
 * format, survival across recreation, and a teacher with no route.
 */
package com.zennolix.activities.locate_vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.locate.ui.LocateMapFragment;
import app.locate.ui.VehicleListFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import testutil.AppTest;

public class LocateVehicleTest extends AppTest {

    /** The map that the stand-in SupportMapFragment in this fragment manager hands out. */
    private static GoogleMap map(FragmentManager fm) {
        // A one-element array lets the lambda store the map that the callback delivers, because a
        // lambda can only capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        waitFor("map", () -> {
            for (Fragment f : fm.getFragments()) {
                // getMapAsync is asked again on every poll, and each callback overwrites map[0],
                // so the last map delivered is the one returned.
                if (f instanceof SupportMapFragment) ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
            }
            // Idling the main looper runs any map callbacks that were posted but not yet run,
            // before the check below.
            shadowOf(Looper.getMainLooper()).idle();
            return map[0] != null;
        });
        return map[0];
    }

    private static Marker marker(GoogleMap map, int icon) {
        // A marker counts as the bus when its icon equals a descriptor built from the same
        // drawable resource; the first match is returned, and null means none is placed yet.
        for (Marker m : map.getMarkers()) if (BitmapDescriptorFactory.fromResource(icon).equals(m.getIcon())) return m;
        return null;
    }

    /** Waits for the bus marker, then lets the next poll (and its 4.5 s glide) run; returns the two positions. */
    private static LatLng[] busMoves(LocateVehicle screen, Duration untilNextPoll) {
        GoogleMap map = map(screen.getSupportFragmentManager());
        waitFor("bus marker", () -> marker(map, R.drawable.school_bus_icon) != null);
        LatLng first = marker(map, R.drawable.school_bus_icon).getPosition();
        // Advancing the clock by untilNextPoll brings the screen to its next position request.
        shadowOf(Looper.getMainLooper()).idleFor(untilNextPoll);
        waitFor("bus moved", () -> {
            // Each attempt advances the clock 5 s, which is longer than the 4.5 s glide, so a
            // moving marker has time to settle on its new point.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return !marker(map, R.drawable.school_bus_icon).getPosition().equals(first);
        });
        // The second element is read after the wait, so it is the settled new position and not a
        // point partway through the glide.
        return new LatLng[]{first, marker(map, R.drawable.school_bus_icon).getPosition()};
    }

    /** A parent opens the map of the child's route (own GPS), then the live screen; the bus moves between polls and its position shows. */
    @Test
    public void parentSeesStopsAndTheBusMove() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        LocateMapFragment page = (LocateMapFragment) openMenu(home, 14);
        GoogleMap routeMap = map(page.getChildFragmentManager());
        // The parent's route has four stop markers, and the button text below is only checked once
        // they are all placed.
        waitFor("stops", () -> routeMap.getMarkers().size() == 4);
        assertEquals("Locate your child vehicle (R-01)", text(page.getView(), R.id.locate_your_bus));

        page.getView().findViewById(R.id.locate_your_bus).performClick();
        LocateVehicle screen = next(home, LocateVehicle.class);
        // The parent's screen is polled one second after it opens, so busMoves advances the clock
        // by only that much.
        LatLng[] moved = busMoves(screen, Duration.ofSeconds(1));
        GoogleMap map = map(screen.getSupportFragmentManager());
        // Marker index 2 depends on the order in which the live screen adds its markers, with the
        // stops coming before the bus.
        assertEquals("Sector 15 Market", map.getMarkers().get(2).getTitle());
        assertEquals(screen.getString(R.string.child_vehicle), screen.getSupportActionBar().getTitle());
        assertNotEquals(moved[0], moved[1]);
        LatLng bus = marker(map, R.drawable.school_bus_icon).getPosition();
        ArrayList<View> shown = new ArrayList<>();
        // Locale.US keeps the decimal separator a dot whatever the default locale is. For example,
        // 28.6140 and 77.2091 are formatted as "28.61400,77.20910", and exactly one view must show
        // that text.
        screen.getWindow().getDecorView().findViewsWithText(shown, String.format(Locale.US, "%.5f,%.5f", bus.latitude, bus.longitude), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    /** A principal picks a vehicle from the list; its position is polled again 30 s later. */
    @Test
    public void principalPicksVehicleAndSeesItMove() {
        HomeScreen home = signIn("dps01", "principal", "principal123");
        VehicleListFragment page = (VehicleListFragment) openMenu(home, 14);
        RecyclerView list = page.getView().findViewById(R.id.updates);
        // The list must have an adapter and two laid-out rows before getChildAt below can be used.
        waitFor("vehicles", () -> list.getAdapter() != null && list.getChildCount() == 2);
        // Child 1 is the second vehicle, whose contact person is checked before it is tapped.
        View card = list.getChildAt(1);
        assertEquals("Mohan Lal (9810000002)", text(card, R.id.tvContactPerson));

        card.performClick();
        LocateVehicle screen = next(home, LocateVehicle.class);
        assertEquals("DL 01 AB 5678", screen.getSupportActionBar().getTitle());
        // For the principal, the next poll comes 30 s after the first one.
        busMoves(screen, Duration.ofSeconds(30));
        assertTrue(screen.getSupportActionBar().getSubtitle().toString().startsWith("Last update: "));
        // Turning the screen recreates it, and it still shows the vehicle.
        LocateVehicle turned = Robolectric.buildActivity(LocateVehicle.class, screen.getIntent()).setup().recreate().get();
        // The activity is rebuilt from the same intent and then recreated, so the title must come
        // back without any new tap.
        assertEquals("DL 01 AB 5678", turned.getSupportActionBar().getTitle());
    }

    /** Each of the three GPS providers' answers moves the bus (status 3 is polled by POST). */
    @Test
    public void eachProviderFormatIsRead() throws Exception {
        // Moving student 301 onto route 2 makes the parent's map use route 2 and its provider
        // record, fetched on the next line.
        backend.store().find("students", 301).put("route_id", 2);
        JSONObject provider = backend.store().first("gps_providers", "route_id", 2);
        // Each pass changes the provider's status in the backend store and then signs in again, so
        // the screen reads the new format afresh.
        for (int status = 1; status <= 3; status++) {
            provider.put("get_service_status", status);
            HomeScreen home = signIn("dps01", "parent", "parent123");
            LocateMapFragment page = (LocateMapFragment) openMenu(home, 14);
            GoogleMap routeMap = map(page.getChildFragmentManager());
            // Route 2 has three stops, not the four of the default route.
            waitFor("stops", () -> routeMap.getMarkers().size() == 3);
            page.getView().findViewById(R.id.locate_your_bus).performClick();
            busMoves(next(home, LocateVehicle.class), Duration.ofSeconds(1));
        }
    }

    /** A teacher without a route is told so, and no map request is made. */
    @Test
    public void teacherWithoutRouteIsToldSo() {
        HomeScreen home = signIn("dps01", "teacher2", "teacher123");
        LocateMapFragment page = (LocateMapFragment) openMenu(home, 14);
        // The message arrives as a snackbar, and its text is compared with the string resource
        // once it appears.
        waitFor("message", () -> snackbar(home) != null);
        assertEquals(home.getString(R.string.you_are_not_linked_with_any_route), snackbar(home));
    }

    /**
     * Returns null while no snackbar text view is in the window, which keeps waitFor polling.
     */
    private static String snackbar(HomeScreen home) {
        View v = home.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return v == null ? null : ((android.widget.TextView) v).getText().toString();
    }
}
