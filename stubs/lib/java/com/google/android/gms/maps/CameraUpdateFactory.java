// Stand-in for Google Maps (runs only inside Google Play services): CameraUpdateFactory, as the app calls it.
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, Float.NaN, null, 0);
    }

    /**
     * Centres on the bounds at the greatest zoom that fits them into a width x height area less the
     * padding on each side, with the map view's scale (256 dp for the world's width at zoom 0).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng centre = bounds.getCenter();
        double perDegree = 256 * Resources.getSystem().getDisplayMetrics().density / 360;
        double x = (width - 2 * padding) / ((bounds.northeast.longitude - bounds.southwest.longitude) * perDegree);
        double y = (height - 2 * padding) * Math.cos(Math.toRadians(centre.latitude))
                / ((bounds.northeast.latitude - bounds.southwest.latitude) * perDegree);
        return new CameraUpdate(centre, (float) (Math.log(Math.min(x, y)) / Math.log(2)), Float.NaN, bounds, padding);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position.target, position.zoom, position.bearing, null, 0);
    }
}
