// Stand-in for Google Maps (runs only inside Google Play services): CameraPosition, as the app uses it.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom, tilt, bearing;

    /**
     * Unlike Google Maps, this takes a null target or any tilt without throwing.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom, bearing;

        public Builder target(LatLng location) { target = location; return this; }
        public Builder zoom(float zoom) { this.zoom = zoom; return this; }
        public Builder bearing(float bearing) { this.bearing = bearing; return this; }
        public CameraPosition build() { return new CameraPosition(target, zoom, 0f, bearing); }
    }
}
