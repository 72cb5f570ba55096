/*
 * A parcelable time slot id and name whose text form is the name, or an empty string when the name
 * is null or empty.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TimeSlot implements Parcelable {
    public int slotId;
    public String slotName;

    public TimeSlot() {
    }

    public TimeSlot(int slotId, String slotName) {
        this.slotId = slotId;
        this.slotName = slotName;
    }

    /**
     * Reads id then name, matching the order in writeToParcel.
     */
    protected TimeSlot(Parcel in) {
        slotId = in.readInt();
        slotName = in.readString();
    }

    public static final Creator<TimeSlot> CREATOR = new Creator<TimeSlot>() {
        @Override
        public TimeSlot createFromParcel(Parcel in) {
            return new TimeSlot(in);
        }

        @Override
        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * TextUtils.isEmpty covers both null and the empty string, so this never returns null.
     */
    @Override
    public String toString() {
        return TextUtils.isEmpty(slotName) ? "" : slotName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(slotId);
        parcel.writeString(slotName);
    }
}
