// Stand-in for Google Maps (runs only inside Google Play services): CameraUpdate, readable back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a target with zoom and bearing (NaN = keep), and for a bounds update the bounds it fits. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom, bearing;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, float bearing, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The target (a bounds update's is the bounds' centre). */
    public LatLng getTarget() { return target; }
    /** The zoom, or NaN when the update keeps the zoom. */
    public float getZoom() { return zoom; }
    /** The bounds to fit, or null. */
    public LatLngBounds getBounds() { return bounds; }
    public int getPadding() { return padding; }
}
