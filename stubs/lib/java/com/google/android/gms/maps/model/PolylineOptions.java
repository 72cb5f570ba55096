// Stand-in for Google Maps (runs only inside Google Play services): PolylineOptions, as the app calls it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10f, zIndex;
    int color = 0xff000000;
    boolean visible = true, geodesic;

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
    /**
     * Polyline copies only the points, width and colour, so this stub draws invisible lines too.
     */
    public PolylineOptions visible(boolean visible) { this.visible = visible; return this; }
    public PolylineOptions geodesic(boolean geodesic) { this.geodesic = geodesic; return this; }
}
