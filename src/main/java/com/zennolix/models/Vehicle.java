/*
 * Carries one vehicle's id, number and contact details between Android components as a Parcelable.
 * The Parcel constructor reads the fields in exactly the order writeToParcel writes them, and
 * CREATOR is the hook the framework uses to rebuild an instance from a Parcel.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A school vehicle, passed to LocateVehicle under the extra key Vehicle.class.getName(). Parcelled
 * in declaration order.
 */
public class Vehicle implements Parcelable {
    public int id;
    public String vehicleNo;
    public String contactPerson;
    public String contactNo;

    public Vehicle(int id, String vehicleNo, String contactPerson, String contactNo) {
        this.id = id;
        this.vehicleNo = vehicleNo;
        this.contactPerson = contactPerson;
        this.contactNo = contactNo;
    }

    /**
     * Reads must follow writeToParcel's order of one int, then three strings. A new field has to
     * go at the same position in both methods, or every later field reads shifted data.
     */
    protected Vehicle(Parcel in) {
        id = in.readInt();
        vehicleNo = in.readString();
        contactPerson = in.readString();
        contactNo = in.readString();
    }

    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(vehicleNo);
        parcel.writeString(contactPerson);
        parcel.writeString(contactNo);
    }
}
