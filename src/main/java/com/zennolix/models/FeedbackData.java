/*
 * Carries one feedback message through a Parcel. writeToParcel writes the five ids as ints, then
 * the nine strings, then the attachment, and the Parcel constructor reads them back with matching
 * types in that same order. The attachment goes through Java serialization rather than the
 * Parcelable path, so DiaryAttachment must be Serializable.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One feedback message. Parcelled (as the "feedbackData" extra) in declaration order; the
 * attachment travels as a Serializable and may be null.
 */
public class FeedbackData implements Parcelable {
    /**
     * Thread id from the server; 0 until the message is saved.
     */
    public int feedbackId;
    /**
     * Sender of the message.
     */
    public int userId;
    /**
     * Receiver of a new message, sent as sent_to_user_id when positive.
     */
    public int sentToUserId;
    public int studentId;
    public int paperId;
    public String description;
    public String createdBy;
    public String profileImage;
    public String date;
    public String paper;
    public String role;
    public String sendTo;
    public String title;
    public String category;
    public DiaryAttachment attachment;

    /**
     * Leaves every id at 0, so feedbackId 0 marks a new, unsaved message; the strings and
     * attachment stay null.
     */
    public FeedbackData() {
    }

    protected FeedbackData(Parcel in) {
        feedbackId = in.readInt();
        userId = in.readInt();
        sentToUserId = in.readInt();
        studentId = in.readInt();
        paperId = in.readInt();
        description = in.readString();
        createdBy = in.readString();
        profileImage = in.readString();
        date = in.readString();
        paper = in.readString();
        role = in.readString();
        sendTo = in.readString();
        title = in.readString();
        category = in.readString();
        // A null attachment written with writeSerializable reads back as null, so the cast needs
        // no check.
        attachment = (DiaryAttachment) in.readSerializable();
    }

    public static final Creator<FeedbackData> CREATOR = new Creator<FeedbackData>() {
        @Override
        public FeedbackData createFromParcel(Parcel in) {
            return new FeedbackData(in);
        }

        @Override
        public FeedbackData[] newArray(int size) {
            return new FeedbackData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Keep this order identical to the Parcel constructor; a field inserted here but not there
        // shifts every value read after it.
        parcel.writeInt(feedbackId);
        parcel.writeInt(userId);
        parcel.writeInt(sentToUserId);
        parcel.writeInt(studentId);
        parcel.writeInt(paperId);
        parcel.writeString(description);
        parcel.writeString(createdBy);
        parcel.writeString(profileImage);
        parcel.writeString(date);
        parcel.writeString(paper);
        parcel.writeString(role);
        parcel.writeString(sendTo);
        parcel.writeString(title);
        parcel.writeString(category);
        parcel.writeSerializable(attachment);
    }
}
