/*
 * Serializable location fix with latitude, longitude, accuracy, altitude, a radius, an address and
 * a photo path, plus a list of string-to-string entries. The coordinate fields are public and also
 * have getters and setters, except altitude, which has neither.
 */
package com.zennolix.models;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Model to hold a location with its address, a photo path and entries
 */

public class Geolocation implements Serializable {

    public double latitude;

    public double longitude;

    public double accuracy;

    public double altitude;

    public int radius;

    public String address;

    public String photoPath;

    /**
     * Starts as an empty list; setEntries replaces the reference, so passing null there makes
     * getEntries return null.
     */
    private LinkedList<HashMap<String, String>> entries = new LinkedList<>();

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEntries(LinkedList<HashMap<String, String>> entries) {
        this.entries = entries;
    }

    /**
     * Returns the list itself, so changes the caller makes to it are stored in this object.
     */
    public LinkedList<HashMap<String, String>> getEntries() {
        return entries;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public String getAddress() {
        return address;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public int getRadius() {
        return radius;
    }
}
