/*
 * An exam category id and name that can be parcelled. toString gives the bare name, which is null
 * until setCategoryName runs.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ExamCategory implements Parcelable {
    private int categoryId;
    private String categoryName;

    public ExamCategory() {
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Reads the int id and then the name, the same order writeToParcel writes them; changing one
     * side requires changing the other.
     */
    protected ExamCategory(Parcel in) {
        categoryId = in.readInt();
        categoryName = in.readString();
    }

    public static final Creator<ExamCategory> CREATOR = new Creator<ExamCategory>() {
        @Override
        public ExamCategory createFromParcel(Parcel in) {
            return new ExamCategory(in);
        }

        @Override
        public ExamCategory[] newArray(int size) {
            return new ExamCategory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return categoryName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(categoryId);
        parcel.writeString(categoryName);
    }
}
