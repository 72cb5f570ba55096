/*
 * Parcelable holder for one live channel: its stream URL, its title, its plan and the remaining
 * viewing allowance in milliseconds. Instances travel between the list fragment and the
 * full-screen player as the "CHANNEL" extra. The Parcel constructor reads title, plan, apiUrl and
 * timeLeftMillis in the same order that writeToParcel writes them, so any new field must be added
 * at the same position in both.
 */
package com.zennolix.fragments.livestreaming;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamChannel implements Parcelable {
    public String apiUrl;
    public String title;
    public String plan;
    /**
     * Remaining allowance in ms; the loader fills it from minutes and the fragment's countdown
     * lowers it in place.
     */
    long timeLeftMillis;


    protected StreamChannel(Parcel in) {
        title = in.readString();
        plan = in.readString();
        apiUrl = in.readString();
        timeLeftMillis = in.readLong();
    }

    public StreamChannel() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(plan);
        dest.writeString(apiUrl);
        dest.writeLong(timeLeftMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StreamChannel> CREATOR = new Creator<StreamChannel>() {
        @Override
        public StreamChannel createFromParcel(Parcel in) {
            return new StreamChannel(in);
        }

        @Override
        public StreamChannel[] newArray(int size) {
            return new StreamChannel[size];
        }
    };

    @Override
    public String toString() {
        // Used as the picker row text and the selected-channel label; title "A" with plan "B"
        // shows as "A(B)".
        return title + "(" + plan + ")";
    }
}
