/*
 * Shows one school vehicle's live position on a map, optionally with its route stops and the
 * school. onCreate reads a stops list or a Vehicle from the intent or saved state, plus the
 * service settings, then builds the toolbar, creates the VehiclePresenter and attaches a map
 * fragment. When the map is ready and loaded, it draws the stops and calls fetchLocation, which
 * picks a presenter request. The presenter reports back through setLocation and setSubTitle. mMap
 * stays null until onMapReady, so setLocation and showStopsOnMap check it before drawing.
 */
package com.zennolix.activities.locate_vehicle;

import app.locate.ui.LocateMapFragment;
import app.util.Logger;
import app.util.MessageUtils;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.locate_vehicle.utils.MarkerAnimation;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.BusStop;
import com.zennolix.models.Vehicle;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

@Keep
public class LocateVehicle extends BaseActivity implements LocateVehicleView, OnMapReadyCallback {

    /**
     * Created in onCreate and detached in onDestroy; its refresh task keeps calling fetchLocation
     * back on this activity.
     */
    private VehiclePresenter mVehiclePresenter;
    /**
     * Null until the first fix arrives; setLocation adds the marker once and afterwards only
     * animates it.
     */
    private Marker mBusMarker;
    /**
     * Non-null only when the intent carries a Vehicle extra; fetchLocation then asks for that
     * vehicle by id and skips the service and parent feeds.
     */
    private Vehicle vehicle;
    /**
     * Both option objects are built lazily by drawPath and collect every point it has been given:
     * a 15-pixel dark line and a 10-pixel light line.
     */
    private PolylineOptions lineOptions;
    private PolylineOptions lineOptions1;
    private GoogleMap mMap;
    /**
     * Null or empty means showStopsOnMap draws nothing and leaves the camera where onMapReady put
     * it.
     */
    private ArrayList<BusStop> mStopsList = null;
    private Toolbar toolbar;
    /**
     * Defaults to 0 when the extra is absent; 1 to 3 select a service URL feed and any other value
     * selects the parent feed.
     */
    private int get_service_status = 0;
    private String service_url, vehicle_name;
    private CoordinatorLayout locateLay;

    /**
     * Pads bounds whose latitude or longitude span is under 0.005 degrees so a close group of
     * points cannot zoom the camera in too far. For a latitude span of 0.004, each edge moves out
     * by 0.005 - 0.002 = 0.003, giving 0.010 in total. A single point (span 0) also ends up 0.010
     * tall. Longitude is padded only when latitude needed no padding.
     */
    public static LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;

        double deltaLat = Math.abs(sw.latitude - ne.latitude);
        double deltaLon = Math.abs(sw.longitude - ne.longitude);

        final double zoomN = 0.005;

        if (deltaLat < zoomN) {
            sw = new LatLng(sw.latitude - (zoomN - deltaLat / 2), sw.longitude);
            ne = new LatLng(ne.latitude + (zoomN - deltaLat / 2), ne.longitude);
            bounds = new LatLngBounds(sw, ne);
        } else if (deltaLon < zoomN) {
            sw = new LatLng(sw.latitude, sw.longitude - (zoomN - deltaLon / 2));
            ne = new LatLng(ne.latitude, ne.longitude + (zoomN - deltaLon / 2));
            bounds = new LatLngBounds(sw, ne);
        }

        return bounds;
    }

    /**
     * Keeps the map's current zoom and changes only the centre and rotation, animated over 200 ms.
     */
    private void animateCamera(LatLng latLng, float bearing) {
        Logger.log(mMap.getCameraPosition().zoom + "");
        CameraPosition cameraPosition =
                new CameraPosition.Builder()
                        .target(latLng)
                        .bearing(bearing)
                        .zoom(mMap.getCameraPosition().zoom)
                        .build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                200, null);
    }

    /**
     * Needs mMap to be set. Each call appends the point to both option objects and adds a new pair
     * of polylines drawn through every point received so far.
     */
    public void drawPath(LatLng point) {
        if (lineOptions == null) {
            lineOptions = new PolylineOptions();
            lineOptions.width(15f);
            lineOptions.zIndex(30f);
            lineOptions.visible(true);
            lineOptions.geodesic(true);
            lineOptions.color(ContextCompat.getColor(mContext, R.color.dark_blue));

            lineOptions1 = new PolylineOptions();
            lineOptions1.width(10f);
            lineOptions1.zIndex(30f);
            lineOptions1.visible(true);
            lineOptions1.geodesic(true);
            lineOptions1.color(ContextCompat.getColor(mContext, R.color.light_blue));
        }

        lineOptions.add(point);
        lineOptions1.add(point);

        mMap.addPolyline(lineOptions);
        mMap.addPolyline(lineOptions1);
    }

    /**
     * Runs when the map has loaded and again each time the presenter's refresh task fires. A
     * Vehicle id takes priority over the service status, and the parent feed is the fallback.
     */
    @Override
    public void fetchLocation() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            if (vehicle != null) {
                mVehiclePresenter.fetchVehicleLocation(vehicle.id);
            } else {

                switch (get_service_status) {
                    case 1:
                    case 2:
                    case 3: {
                        // A status of 1 to 3 with a null or empty URL cannot be fetched, so the
                        // screen closes after the message.
                        if (TextUtils.isEmpty(service_url)) {
                            MessageUtils.showMessage(this, "School bus service is not available");
                            onBackPressed();
                        } else {
                            mVehiclePresenter.fetchServiceLocation(service_url, get_service_status, vehicle_name);
                        }
                        break;
                    }

                    default:
                        mVehiclePresenter.fetchParentLocation();
                }
            }
        } else {
            // No request is sent here, so no presenter onFinished callback reposts the refresh
            // from this call.
            MessageUtils.showMessage(this, R.string.internet);
        }
    }

    @Override
    public LocateVehicle getActivity() {
        return this;
    }

    public View getLocateLayout() {
        return locateLay;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate_vehicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        locateLay = findViewById(R.id.locateLay);
        // On recreation the stops come from saved state, and the Vehicle is re-read only when the
        // intent has no stops list. This matches the first-launch branch, where a stops list wins
        // over a Vehicle.
        if (savedInstanceState != null) {
            mStopsList = savedInstanceState.getParcelableArrayList("stops_list");
            if (!getIntent().hasExtra("stops_list") && getIntent().hasExtra(Vehicle.class.getName())) {
                vehicle = getIntent().getParcelableExtra(Vehicle.class.getName());
            }
        } else {
            if (getIntent().hasExtra("stops_list")) {
                mStopsList = getIntent().getParcelableArrayListExtra("stops_list");
            } else {
                if (getIntent().hasExtra(Vehicle.class.getName())) {
                    vehicle = getIntent().getParcelableExtra(Vehicle.class.getName());
                }
            }
        }

        get_service_status = getIntent().getIntExtra("get_service_status", 0);
        service_url = getIntent().getStringExtra("service_url");
        vehicle_name = getIntent().getStringExtra("vehicle_name");
        // Must run after the Vehicle extra is read, because the title uses vehicle.vehicleNo when
        // that extra is present.
        setGUI();

        // Constructing the presenter schedules its first refresh 30 seconds from now.
        mVehiclePresenter = new VehiclePresenter(this);

        // The fragment goes into the container view, and getMapAsync later delivers the map to
        // onMapReady.
        SupportMapFragment mapfragment = SupportMapFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(com.google.android.material.R.id.container, mapfragment, mapfragment.getTag())
                .commit();
        mapfragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // Clearing the presenter's view makes any pending refresh and any late network callback
        // return without touching this destroyed activity.
        mVehiclePresenter.detach();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setIndoorLevelPickerEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // With a school location extra, the school gets a titled marker. Without one, the camera
        // centres on LocateMapFragment.schoolLocation with no marker. Both cases use zoom 17.28.
        LatLng scholLocation = null;
        if (getIntent().hasExtra("school_location")) {
            scholLocation = getIntent().getParcelableExtra("school_location");
        }
        if (scholLocation != null) {
            mMap.addMarker(
                    new MarkerOptions()
                            .position(scholLocation)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.school_icon))
                            .title(userInfo.getSchoolName())
            );
            mMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(scholLocation, 17.28f)
            );
        } else {
            scholLocation = LocateMapFragment.schoolLocation;
            mMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(scholLocation, 17.28f)
            );
        }

        // Drawing stops and the first fetch wait until the map has loaded, and stops are drawn
        // before the first location request.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                showStopsOnMap();
                fetchLocation();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the stops are saved; the Vehicle is read again from the intent in onCreate.
        if (mStopsList != null) {
            state.putParcelableArrayList("stops_list", mStopsList);
        }
    }

    public void setGUI() {
        toolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(sizes.scalePixels(20));
        }
        // This tests the extra rather than the field, so vehicle must already have been read or
        // vehicleNo would be read from null. Without a Vehicle, role 4 gets the "your vehicle"
        // title and other roles the "child vehicle" title.
        if (getIntent().hasExtra(Vehicle.class.getName())) {
            toolbar.setTitle(vehicle.vehicleNo);
        } else {
            toolbar.setTitle(userInfo.getRoleId() == 4 ?
                    R.string.your_vehicle : R.string.child_vehicle);

        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The int argument is unused here. The marker's rotation comes from the bearing between the
     * camera's current target and the first fix.
     */
    @Override
    public void setLocation(final LatLng latLng, final int speed) {
        if (mMap != null && latLng != null) {
            if (mBusMarker == null) {
                // On the first fix the camera target is still the school or stops view, so the bus
                // initially points from there towards itself.
                int bearing = (int) MarkerAnimation.bearingBetweenLocations(mMap.getCameraPosition().target, latLng);
                Marker busMarker = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.school_bus_icon))
                        .flat(true)
                        .rotation(bearing)
                        .anchor(0.5f, 0.5f));
                mBusMarker = busMarker;
                animateCamera(latLng, bearing);
                // Fifteen seconds after the first fix, the minimum zoom is locked at 12.58;
                // setMapMinZoom re-checks mMap because the activity may have moved on by then.
                new Handler().postDelayed(() -> setMapMinZoom(), 15000);
            } else {
                Marker m = mBusMarker;
                // Later fixes glide the same marker from its current position to the new one over
                // 4500 ms instead of adding markers.
                MarkerAnimation.startcarAnimation(m, mMap, m.getPosition(), latLng, 4500);
            }
        }
    }

    public void setMapMinZoom() {
        if (mMap != null) {
            mMap.setMinZoomPreference(12.58f);
        }
    }

    /**
     * toolbar is assigned in setGUI during onCreate, so this must not be called before then.
     */
    @Override
    public void setSubTitle(String message) {
        toolbar.setSubtitle(message);
    }

    public void showStopsOnMap() {
        if (mMap != null && mStopsList != null && mStopsList.size() >= 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int index = 0; index < mStopsList.size(); index++) {
                BusStop stop = mStopsList.get(index);
                Marker stop_marker = mMap.addMarker(new MarkerOptions()
                        .position(stop.getLatLng())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_icon))
                        .title(stop.getAddress())
                        .visible(true));
                // The first and last stops get the start/end icon; a route with a single stop
                // gives that stop the icon once.
                if (index == 0 || index == mStopsList.size() - 1) {
                    stop_marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.start_and_end_icon));
                }
                builder.include(stop.getLatLng());
            }
            // The school, when passed in the intent, is added to the bounds so it stays in view
            // alongside the route.
            LatLng scholLocation = null;
            if (getIntent().hasExtra("school_location")) {
                scholLocation = getIntent().getParcelableExtra("school_location");
                if (scholLocation != null) {
                    builder.include(scholLocation);
                }
            }

            DisplayMetrics display = getResources().getDisplayMetrics();
            int width = display.widthPixels;
            // The height excludes a 56-size dimension from the screen height, and the bounds are
            // fitted with 50 pixels of padding.
            int height = display.heightPixels - getResources().getDimensionPixelSize(R.dimen.size_56);

            // Padding small bounds first keeps a single stop or tightly packed stops from zooming
            // the camera to its maximum.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    adjustBoundsForMaxZoomLevel(builder.build()), width, height, 50));
        }
    }
}
