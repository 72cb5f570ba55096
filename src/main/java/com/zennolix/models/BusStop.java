/*
 * Carries one stop's position and address through a Parcel. writeToParcel writes latLng then
 * address, and the Parcel constructor reads them back in that order, so a field added to one must
 * be added to the other at the same place.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stop on a bus route: its position and address. Parcelled as the "stops_list" extra.
 */
public class BusStop implements Parcelable {
    private LatLng latLng;
    private String address;

    public BusStop() {
    }

    protected BusStop(Parcel in) {
        // Reading a nested Parcelable needs a class loader that can find LatLng.
        latLng = in.readParcelable(LatLng.class.getClassLoader());
        address = in.readString();
    }

    public static final Creator<BusStop> CREATOR = new Creator<BusStop>() {
        @Override
        public BusStop createFromParcel(Parcel in) {
            return new BusStop(in);
        }

        @Override
        public BusStop[] newArray(int size) {
            return new BusStop[size];
        }
    };

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags are passed on to LatLng's own writing.
        parcel.writeParcelable(latLng, i);
        parcel.writeString(address);
    }
}
