/*
 * Describes a class with its level, id, name, section, duration, total marks and papers, and
 * parcels all of them, including the paper list. toString builds a display label from the class
 * name and section.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class Specification implements Parcelable {
    private int classLevel;
    public int classId;
    private int durationMinutes;
    public String className;
    private String section;
    private int totalMarks;
    /**
     * Starts empty, and getPapers hands out this same list, so callers add papers to it directly.
     */
    private ArrayList<Paper> papers = new ArrayList<>();

    public Specification() {
    }

    protected Specification(Parcel in) {
        classLevel = in.readInt();
        classId = in.readInt();
        durationMinutes = in.readInt();
        className = in.readString();
        section = in.readString();
        totalMarks = in.readInt();
        // createTypedArrayList pairs with writeTypedList in writeToParcel, rebuilding each Paper
        // through Paper.CREATOR.
        papers = in.createTypedArrayList(Paper.CREATOR);
    }

    public static final Creator<Specification> CREATOR = new Creator<Specification>() {
        @Override
        public Specification createFromParcel(Parcel in) {
            return new Specification(in);
        }

        @Override
        public Specification[] newArray(int size) {
            return new Specification[size];
        }
    };

    public String getClassName() {
        return className;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getClassLevel() {
        return classLevel;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setClassLevel(int classLevel) {
        this.classLevel = classLevel;
    }

    public ArrayList<Paper> getPapers() {
        return papers;
    }

    public void setTotalMarks(int totalMarks) {
        this.totalMarks = totalMarks;
    }

    public String getSection() {
        return section;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Examples: All Class in any letter case is returned as is; 5 with section A gives Class 5-A;
     * Class 5 with no section gives Class 5; an empty class name gives an empty string whatever
     * the section. The Class prefix check is case-sensitive.
     */
    @Override
    public String toString() {
        if (!TextUtils.isEmpty(className) && className.equalsIgnoreCase("All Class")) {
            return className;
        }
        return (TextUtils.isEmpty(className) ? "" : (className.startsWith("Class") ? "" : "Class ") + className + (TextUtils.isEmpty(section) ? "" : "-" + section));
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(classLevel);
        parcel.writeInt(classId);
        parcel.writeInt(durationMinutes);
        parcel.writeString(className);
        parcel.writeString(section);
        parcel.writeInt(totalMarks);
        parcel.writeTypedList(papers);
    }
}
