package com.zennolix.activities.locate_vehicle.utils;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves the bus marker on the live vehicle map.
 */
public class MarkerAnimation {

    /**
     * The initial compass bearing from one point to another, in degrees from 0 (north) to 360.
     */
    public static double bearingBetweenLocations(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Glides the marker in a straight line from {@code from} to {@code to} over durationMs, turned
     * towards where it heads, and keeps the camera on it at the current zoom. The marker ends at
     * {@code to}.
     */
    public static void startcarAnimation(final Marker marker, final GoogleMap map, final LatLng from, final LatLng to, int durationMs) {
        final float rotation = from.equals(to) ? marker.getRotation() : (float) bearingBetweenLocations(from, to);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = animation.getAnimatedFraction();
                LatLng position = new LatLng(from.latitude + (to.latitude - from.latitude) * v,
                        from.longitude + (to.longitude - from.longitude) * v);
                marker.setPosition(position);
                marker.setRotation(rotation);
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(position).bearing(rotation).zoom(map.getCameraPosition().zoom).build()));
            }
        });
        animator.start();
    }
}
