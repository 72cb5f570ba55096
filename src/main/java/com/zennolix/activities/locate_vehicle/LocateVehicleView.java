/*
 * Contract the presenter uses to request locations and push positions and subtitles back to the
 * activity.
 */
package com.zennolix.activities.locate_vehicle;

import com.google.android.gms.maps.model.LatLng;

public interface LocateVehicleView {
    LocateVehicle getActivity();

    void fetchLocation();

    void setLocation(LatLng latLng, int degree);

    void setSubTitle(String text);
}
