/*
 * Callbacks a location-taking screen implements: permission requests, progress and alert display,
 * location status, delivery of the received Location, and access to the hosting MyAttendance.
 */
package com.zennolix.activities.taking_attendace;

import android.location.Location;

public interface AttendanceLocationView {
    void requestLocationPermission();

    void hideProgress();

    void setLocationStatus(int imageId, int stringId);

    void showAlert(int icon, int title, int message, String finalMessage);

    void onLocationReceived(Location location);

    void showProgress();

    MyAttendance getActivity();

    void hideLocationDialog();
}
