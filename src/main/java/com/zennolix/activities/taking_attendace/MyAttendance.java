package com.zennolix.activities.taking_attendace;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;

/**
 * A staff member's own location check: with the location permission, the device's location is
 * compared with the school's stored location (pref SchoolLocation "lat,lng"), and the screen says
 * whether the device is on the school premises. The location settings screen reports back here,
 * which is why BaseActivity leaves this screen's results alone.
 */
public class MyAttendance extends BaseActivity implements AttendanceLocationView {
    /** Distance in metres from the school's point that still counts as on the premises. */
    static final float SCHOOL_RADIUS = 200f;

    private LocationManager locationManager;
    private AlertDialog locationDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_attendance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_attendance);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        findViewById(R.id.submit).setOnClickListener(view -> requestLocationPermission());
        requestLocationPermission();
    }

    /** Asks for the location permission if needed; once granted, looks for the device's location. */
    @Override
    public void requestLocationPermission() {
        if (checkLocationPermissions(granted -> {
            if (granted) findLocation();
            else setLocationStatus(R.drawable.ic_red_cross, R.string.location_permission_needed);
        })) {
            findLocation();
        }
    }

    /** With location turned off the settings screen opens, and the check runs again on return. */
    private void findLocation() {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            setLocationStatus(R.drawable.ic_red_cross, R.string.turn_on_location);
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), RESOLUTION_REQUIRED_REQUEST);
            return;
        }
        showProgress();
        locationDialog = new AlertDialog.Builder(mContext).setMessage(R.string.getting_location).setCancelable(false).show();
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationStatusListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocationReceived(location);
            }
        }, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESOLUTION_REQUIRED_REQUEST && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            findLocation();
        }
    }

    /**
     * In the premises when within SCHOOL_RADIUS of the school's point; outside, an alert also gives
     * the distance. Without a stored school location only an alert is shown.
     */
    @Override
    public void onLocationReceived(Location location) {
        hideLocationDialog();
        hideProgress();
        String[] school = userInfo.getSchoolLocation().split(",");
        if (TextUtils.isEmpty(userInfo.getSchoolLocation()) || school.length != 2) {
            showAlert(R.drawable.ic_dialog_alert, R.string.my_attendance, R.string.school_location_not_set, "");
            return;
        }
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                Double.parseDouble(school[0].trim()), Double.parseDouble(school[1].trim()), distance);
        if (distance[0] <= SCHOOL_RADIUS) {
            setLocationStatus(R.drawable.ic_blue_check, R.string.in_school_premises);
        } else {
            setLocationStatus(R.drawable.ic_red_cross, R.string.outside_school_premises);
            showAlert(R.drawable.ic_dialog_alert, R.string.my_attendance, R.string.outside_school_premises,
                    getString(R.string.distance_from_school, Math.round(distance[0])));
        }
    }

    @Override
    public void setLocationStatus(int imageId, int stringId) {
        ((ImageView) findViewById(R.id.ivStatus)).setImageResource(imageId);
        ((TextView) findViewById(R.id.tvStatus)).setText(stringId);
    }

    /** An alert with the message and, on its own line when given, the final message. */
    @Override
    public void showAlert(int icon, int title, int message, String finalMessage) {
        new AlertDialog.Builder(mContext).setIcon(icon).setTitle(title)
                .setMessage(getString(message) + (TextUtils.isEmpty(finalMessage) ? "" : "\n" + finalMessage))
                .setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void hideLocationDialog() {
        if (locationDialog != null && locationDialog.isShowing()) locationDialog.dismiss();
    }

    @Override
    public MyAttendance getActivity() {
        return this;
    }
}
