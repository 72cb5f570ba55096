// Stand-in for Google Maps (runs only inside Google Play services): BitmapDescriptorFactory, as the app calls it.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(resourceId); }
}
