/*
 * A parcelable key and value string pair, written and read key first. It has no toString override,
 * so its text form is the default from Object.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StudentKeyValue implements Parcelable {

    public String key;

    public String value;

    public StudentKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Either field may come back null, since readString returns whatever writeString was given.
     */
    protected StudentKeyValue(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public static final Creator<StudentKeyValue> CREATOR = new Creator<StudentKeyValue>() {
        @Override
        public StudentKeyValue createFromParcel(Parcel in) {
            return new StudentKeyValue(in);
        }

        @Override
        public StudentKeyValue[] newArray(int size) {
            return new StudentKeyValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(key);
        parcel.writeString(value);
    }
}
