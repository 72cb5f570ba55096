// Stand-in for Google Maps (runs only inside Google Play services): BitmapDescriptor, an image
// reference. Two made from the same resource are equal, so a test can compare a marker's icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() { return resourceId; }
}
