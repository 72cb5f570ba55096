/*
 * Shows a Google Maps view with the school's marker and the bus stops of the user's route, and
 * opens LocateVehicle with the loaded stops and service details. loadRouteStops fetches the first
 * route returned, and drawStopsOnMap adds the markers. Either the map-loaded callback or the stop
 * request can finish first, so both call drawStopsOnMap, and that method waits until the map is
 * loaded and stops exist. The stops list lives as long as the fragment, while destroyed, mapLoaded
 * and routeDrawn are reset for each created view, so a rebuilt view redraws stops it already holds
 * without fetching them again.
 */
package app.locate.ui;

import app.fragment.BaseFragment;
import app.util.MessageUtils;
import app.prefs.UserPreferences;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.locate_vehicle.LocateVehicle;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.BusStop;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocateMapFragment extends BaseFragment implements OnMapReadyCallback {

    private View rootView;
    private MyTextView locateButton;
    private GoogleMap googleMap;
    /**
     * Static, so every instance shares it; it is replaced once a saved location parses in
     * onMapLoaded and is passed to LocateVehicle as the school location.
     */
    public static LatLng schoolLocation = new LatLng(28.5929914, 77.30515909999997);
    private boolean destroyed = false;
    /**
     * drawStopsOnMap is reached from both the map-loaded callback and the stop request. This flag
     * makes the markers be added only once per created view.
     */
    private boolean routeDrawn = false;
    private boolean mapLoaded = false;
    /**
     * Only stops whose lat and lng are both present and above zero are kept; it is cleared before
     * each successful parse.
     */
    private ArrayList<BusStop> stops = new ArrayList<>();

    private String serviceUrl;
    private String vehicleName;
    /**
     * These three come from the first route object and stay at their defaults until a load
     * succeeds.
     */
    private int serviceStatus = 0;

    private void openLocateVehicle() {

        // Concatenating with "" turns each value into a String; a field no load has set arrives as
        // the text "null".
        startActivity(new Intent(mContext, LocateVehicle.class)
                .putExtra("school_location", schoolLocation)
                .putParcelableArrayListExtra("stops_list", stops)
                .putExtra("service_url", serviceUrl + "")
                .putExtra("vehicle_name", vehicleName + "")
                .putExtra("get_service_status", serviceStatus));
    }

    private void drawStopsOnMap() {

        // Returns without drawing until the map object exists, its tiles have loaded and at least
        // one stop is known, and it draws only once per view.
        if (googleMap == null || !mapLoaded || stops.size() < 1 || routeDrawn) {
            return;
        }
        routeDrawn = true;


        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        BusStop busStop;

        Marker marker;

        for (int i = 0; i < stops.size(); i++) {
            busStop = stops.get(i);

            marker = googleMap.addMarker(new MarkerOptions().position(busStop.getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop_icon)).title(busStop.getAddress()));

            // The first and last stops get the start/end icon. With three stops, indices 0 and 2
            // change icon and index 1 keeps the bus stop icon; a single stop is both first and
            // last.
            if (i == 0 || i == stops.size() - 1) {
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.start_and_end_icon));
            }
            builder.include(busStop.getLatLng());
        }

        // The school is included in the bounds so the framing covers it as well as the route.
        builder.include(schoolLocation);

        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // The framing height leaves out the size_240 dimension from the screen height, and 60 px
        // of padding is kept on each side.
        int height = displayMetrics.heightPixels - mContext.getResources().getDimensionPixelSize(R.dimen.size_240);
        int width = displayMetrics.widthPixels;

        LatLngBounds bounds = LocateVehicle.adjustBoundsForMaxZoomLevel(builder.build());

        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 60));
    }

    /**
     * Fetches the route's stops and then either opens the vehicle screen (openVehicle true, from a
     * button tap) or draws the stops on the map (false, when the view is created).
     */
    private void loadRouteStops(final boolean openVehicle) {

        UserPreferences pref = UserPreferences.getInstance(mContext);
        int routeId;
        String routeCode;
        // For role 5 the route is taken from the current cached student, using its role id and its
        // remarks as the route code; every other role reads the route id and code from
        // preferences.
        if (pref.getRoleId() == 5) {
            StudentCache studentCache = StudentCache.getInstance(pref);
            AttendanceRecord student = studentCache.getCurrentStudent();
            routeId = student.getRoleId();
            routeCode = student.remarks;
        } else {
            routeId = pref.getRouteId();
            routeCode = pref.getRouteCode();
        }

        // A route id of 0 shows a not-linked message and makes no request.
        if (routeId == 0) {
            MessageUtils.showMessage(rootView, R.string.you_are_not_linked_with_any_route);
            return;
        }

        if (routeCode.length() > 0) {
            if (((HomeScreen)getActivity()).userInfo.getRoleId() == 4) {
                locateButton.setText(R.string.locate_your_vehicle);
            } else {
                locateButton.setText(R.string.locate_your_child_vehicle);
            }
            // Appends the route code in parentheses to the label chosen above; for a code R12 the
            // label becomes "<label> (R12)".
            locateButton.setText(TextUtils.concat(locateButton.getText().toString(), " (", routeCode, ")"));
        }

        // The button stays dimmed and unclickable while the request runs and is restored in the
        // result callback.
        locateButton.setClickable(false);
        locateButton.setAlpha(0.5f);

        ApiRequest.getRouteStopages(getHomeScreen(), pref.getSchoolCode(), routeId, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object obj) {
                // A response that arrives after onDestroyView is dropped, because the views it
                // would touch belong to a destroyed view.
                if (destroyed) {
                    return;
                }

                locateButton.setClickable(true);
                locateButton.setAlpha(1f);

                if (success) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) obj);
                        if (jsonObject.getBoolean("success")) {
                            JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("Routes");
                            // Only the first entry of the Routes array is read; an empty array
                            // throws JSONException and leads to the fallback message below.
                            JSONObject routeObj = jsonArray.getJSONObject(0);
                            serviceStatus = routeObj.optInt("get_service_status");
                            serviceUrl = routeObj.optString("service_url");
                            vehicleName = routeObj.optString("name");
                            jsonArray = routeObj.getJSONArray("stops");
                            stops.clear();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject stopObj = jsonArray.getJSONObject(i);
                                if (!stopObj.isNull("lat") && !stopObj.isNull("lng") && stopObj.getDouble("lat") > 0 && stopObj.getDouble("lng") > 0) {
                                    BusStop busStop = new BusStop();
                                    busStop.setAddress(stopObj.getString("address"));
                                    busStop.setLatLng(new LatLng(stopObj.getDouble("lat"), stopObj.getDouble("lng")));
                                    stops.add(busStop);
                                }
                            }

                            // drawStopsOnMap may do nothing here if the map has not loaded yet;
                            // the map-loaded callback then draws the stops.
                            if (openVehicle)
                                openLocateVehicle();
                            else
                                drawStopsOnMap();
                        } else {
                            MessageUtils.showMessage(rootView, jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        // Parse errors show a message; the button has already been re-enabled.
                        e.printStackTrace();
                        MessageUtils.showMessage(rootView, "Route details not available");
                    }
                }
            }
        });
    }

    private HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_locate, container, false);
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Scrolling is turned off, so the view keeps the framing set by the camera animations.
        this.googleMap.setMaxZoomPreference(20f);
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setScrollGesturesEnabled(false);

        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                // Set before parsing, so drawStopsOnMap can still run if the saved location turns
                // out to be invalid.
                mapLoaded = true;

                UserPreferences pref = UserPreferences.getInstance(mContext);
                if (pref.getSchoolLocation().length() > 0) {

                    try {
                        // The saved location is read as "lat,lng". When parsing fails, the stops
                        // are drawn without a school marker and the method returns, leaving
                        // schoolLocation unchanged.
                        String[] schoolLatLng = (pref.getSchoolLocation()).split(",");
                        schoolLocation = new LatLng(Double.parseDouble(schoolLatLng[0]), Double.parseDouble(schoolLatLng[1]));
                    } catch (NumberFormatException e) {
                        drawStopsOnMap();
                        MessageUtils.showMessage(rootView, "School location not available");
                        return;
                    } catch (NullPointerException e) {
                        drawStopsOnMap();
                        MessageUtils.showMessage(rootView, "School location not available");
                        return;
                    } catch (Exception e) {
                        drawStopsOnMap();
                        return;
                    }
                }

                LocateMapFragment.this.googleMap.addMarker(new MarkerOptions().position(schoolLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.school_icon)).title(pref.getSchoolName()));
                // Centres on the school first; drawStopsOnMap then animates to bounds that take in
                // every stop once stops are loaded.
                LocateMapFragment.this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(schoolLocation, 15.38f));

                drawStopsOnMap();

            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Resets the per-view flags, because the fragment object and its stops list can outlive a
        // destroyed view.
        destroyed = false;
        routeDrawn = false;
        mapLoaded = false;

        SupportMapFragment map = SupportMapFragment.newInstance();
        // Puts a new map fragment in the container each time a view is created; onMapReady runs
        // once it is available.
        getChildFragmentManager().beginTransaction().replace(com.google.android.material.R.id.container, map, map.getTag()).commit();
        map.getMapAsync(this);

        locateButton = (MyTextView) view.findViewById(R.id.locate_your_bus);
        if (((HomeScreen)getActivity()).userInfo.getRoleId() == 4) {
            locateButton.setText(R.string.locate_your_vehicle);
        }

        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // With more than one loaded stop, a tap opens the vehicle screen directly and
                // ignores further taps for 150 ms. With one stop or none, a tap fetches the route
                // again and opens the screen when the result arrives.
                if (stops.size() > 1) {

                    v.setClickable(false);
                    v.setAlpha(0.5f);

                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setClickable(true);
                            v.setAlpha(1f);
                        }
                    }, 150);

                    openLocateVehicle();
                } else {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        loadRouteStops(true);
                    } else {
                        MessageUtils.showMessage(rootView, R.string.internet);
                    }
                }
            }
        });

        // Stops held from an earlier view are reused without a new request, and routeDrawn is
        // false again, so the map-loaded callback draws them.
        if (stops.size() < 1) {
            if (NetworkUtils.isNetworkAvailable(mContext)) {
                loadRouteStops(false);
            } else {
                MessageUtils.showMessage(rootView, R.string.internet);
            }
        }
    }
}
