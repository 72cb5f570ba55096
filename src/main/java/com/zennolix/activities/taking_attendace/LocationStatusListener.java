package com.zennolix.activities.taking_attendace;

import app.util.Logger;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Logs when a location provider is enabled. Location updates and status changes are ignored.
 */
public class LocationStatusListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.log("onProviderEnabled=" + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle bundle) {

    }
}
