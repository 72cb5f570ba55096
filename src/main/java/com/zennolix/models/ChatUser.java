/*
 * Carries one chat list entry through a Parcel. writeToParcel writes the ints and strings in field
 * order, and the Parcel constructor reads each back with the matching type in the same order. Any
 * field added to one must go into the other at the same place.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parent or staff member in the feedback chat lists, passed to ReplyFeedback as the "ChatUser"
 * extra. Parcelled in declaration order.
 */
public class ChatUser implements Parcelable {
    public int userId;
    public int roleId;
    public String name;
    public String studentName;
    public String classSection;
    public String role;
    public String image;
    public String createdDate;
    public int isRead;
    public String info;

    /**
     * Leaves the ids and isRead at 0 and the strings null.
     */
    public ChatUser() {
    }

    /**
     * A read out of order or of the wrong type shifts every later field.
     */
    protected ChatUser(Parcel in) {
        userId = in.readInt();
        roleId = in.readInt();
        name = in.readString();
        studentName = in.readString();
        classSection = in.readString();
        role = in.readString();
        image = in.readString();
        createdDate = in.readString();
        // isRead sits between two strings, so it must be read with readInt at exactly this point.
        isRead = in.readInt();
        info = in.readString();
    }

    public static final Creator<ChatUser> CREATOR = new Creator<ChatUser>() {
        @Override
        public ChatUser createFromParcel(Parcel in) {
            return new ChatUser(in);
        }

        @Override
        public ChatUser[] newArray(int size) {
            return new ChatUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(userId);
        parcel.writeInt(roleId);
        parcel.writeString(name);
        parcel.writeString(studentName);
        parcel.writeString(classSection);
        parcel.writeString(role);
        parcel.writeString(image);
        parcel.writeString(createdDate);
        parcel.writeInt(isRead);
        parcel.writeString(info);
    }
}
