// Stand-in for Google Maps (runs only inside Google Play services): Polyline, whose points can be read back.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /** Stand-in only: GoogleMap.addPolyline copies the options' points as they are then. */
    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    public List<LatLng> getPoints() { return points; }
    public float getWidth() { return width; }
    public int getColor() { return color; }
}
