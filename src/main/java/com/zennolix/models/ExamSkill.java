package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A co-scholastic skill with the grade a student obtained in it, passed to ExamSkillUpdateDialog
 * in the "Fields" list. Parcelled in declaration order.
 */
public class ExamSkill implements Parcelable {
    public int id;
    public String name;
    /**
     * Shown and edited by the dialog, and sent as obtained_grade.
     */
    public String obtainedGrade;
    public String category;
    public String subCategory;

    public ExamSkill(int id, String name, String obtainedGrade, String category, String subCategory) {
        this.id = id;
        this.name = name;
        this.obtainedGrade = obtainedGrade;
        this.category = category;
        this.subCategory = subCategory;
    }

    protected ExamSkill(Parcel in) {
        id = in.readInt();
        name = in.readString();
        obtainedGrade = in.readString();
        category = in.readString();
        subCategory = in.readString();
    }

    public static final Creator<ExamSkill> CREATOR = new Creator<ExamSkill>() {
        @Override
        public ExamSkill createFromParcel(Parcel in) {
            return new ExamSkill(in);
        }

        @Override
        public ExamSkill[] newArray(int size) {
            return new ExamSkill[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(name);
        parcel.writeString(obtainedGrade);
        parcel.writeString(category);
        parcel.writeString(subCategory);
    }
}
