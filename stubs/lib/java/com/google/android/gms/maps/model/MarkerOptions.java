// Stand-in for Google Maps (runs only inside Google Play services): MarkerOptions, as the app calls it.
package com.google.android.gms.maps.model;

/**
 * Marker settings builder; unlike Google Maps, flat and anchor here change nothing drawn.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    boolean visible = true, flat;
    float rotation, anchorU = 0.5f, anchorV = 1f;

    public MarkerOptions position(LatLng latLng) { position = latLng; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MarkerOptions visible(boolean visible) { this.visible = visible; return this; }
    public MarkerOptions flat(boolean flat) { this.flat = flat; return this; }
    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
}
