// Stand-in for Google Maps (runs only inside Google Play services): Marker, whose state can be read back.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private final boolean visible;
    private float rotation;
    private final Runnable onMove;

    /**
     * Stand-in only: GoogleMap.addMarker makes markers from the options as they are then;
     * onMove runs after each setPosition, so the map's view follows the marker.
     */
    public Marker(MarkerOptions options, Runnable onMove) {
        this.onMove = onMove;
        position = options.position;
        title = options.title;
        icon = options.icon;
        visible = options.visible;
        rotation = options.rotation;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng latLng) {
        position = latLng;
        onMove.run();
    }

    public String getTitle() { return title; }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public boolean isVisible() { return visible; }
}
