/*
 * A parcelable exam paper id and name, carried inside Specification's paper list; toString returns
 * the name.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Paper implements Parcelable {
    private int paperId;
    private String paperName;

    public Paper() {
    }

    public Paper(int paperId, String paperName) {
        this.paperId = paperId;
        this.paperName = paperName;
    }

    /**
     * Reads the int id then the name; Specification rebuilds its papers through this constructor
     * via Paper.CREATOR.
     */
    protected Paper(Parcel in) {
        paperId = in.readInt();
        paperName = in.readString();
    }

    public static final Creator<Paper> CREATOR = new Creator<Paper>() {
        @Override
        public Paper createFromParcel(Parcel in) {
            return new Paper(in);
        }

        @Override
        public Paper[] newArray(int size) {
            return new Paper[size];
        }
    };

    public int getPaperId() {
        return paperId;
    }

    public void setPaperId(int paperId) {
        this.paperId = paperId;
    }

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }

    public String getPaperName() {
        return paperName;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public String toString() {
        return paperName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(paperId);
        parcel.writeString(paperName);
    }
}
