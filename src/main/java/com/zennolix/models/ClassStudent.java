/*
 * Holds one student's details, attendance counts, percentages, rank and ordering fields, and lets
 * them travel between Android components as a Parcelable. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so adding or moving a field means changing both in
 * step.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ClassStudent implements Parcelable {
    /**
     * studentName and studentId start as empty strings; the other String fields stay null until
     * set.
     */
    public String studentName = "";
    public String studentId = "";
    public String phone;
    public String email;
    public String address;
    public String guardianName;
    private int classId;
    private int sectionId;
    private int rollNo;
    private int presentCount = 0;
    private int status;
    private int feeStatus;
    private int absentCount = 0;
    /**
     * Both percentages start at -1 until their setters run, and that value survives parcelling
     * like any other float.
     */
    private float percentage = -1;
    private float averagePercent = -1;
    /**
     * Parcelled as one byte, 1 for true and 0 for false.
     */
    private boolean selected = false;
    public int sortOrder;
    public int rank;
    /**
     * Lowest passing mark of the exam, set by StudentMarkPresenter. It is not parcelled.
     */
    public int minMark;
    private String parentName;
    private String imageUrl;
    private String dateOfBirth;
    private String gender;
    public String category;

    /**
     * Leaves every field at its declared default: counts 0, percentages -1, selected false.
     */
    public ClassStudent() {
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getStatus() {
        return status;
    }

    public void setAveragePercent(float averagePercent) {
        this.averagePercent = averagePercent;
    }

    public void setPresentCount(int presentCount) {
        this.presentCount = presentCount;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public int getPresentCount() {
        return presentCount;
    }

    public void setAbsentCount(int absentCount) {
        this.absentCount = absentCount;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public float getPercentage() {
        return percentage;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }


    /**
     * Rebuilds a student from a parcel. Each read must match the type and position of the write in
     * writeToParcel, or every later field comes out shifted. minMark is not read, so it is 0 after
     * this.
     */
    protected ClassStudent(Parcel in) {
        studentName = in.readString();
        studentId = in.readString();
        phone = in.readString();
        email = in.readString();
        address = in.readString();
        guardianName = in.readString();
        classId = in.readInt();
        sectionId = in.readInt();
        rollNo = in.readInt();
        presentCount = in.readInt();
        status = in.readInt();
        feeStatus = in.readInt();
        absentCount = in.readInt();
        percentage = in.readFloat();
        averagePercent = in.readFloat();
        // Any non-zero byte counts as selected.
        selected = in.readByte() != 0;
        sortOrder = in.readInt();
        rank = in.readInt();
        parentName = in.readString();
        imageUrl = in.readString();
        dateOfBirth = in.readString();
        gender = in.readString();
        category = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild single ClassStudent objects and arrays of them from a
     * parcel.
     */
    public static final Creator<ClassStudent> CREATOR = new Creator<ClassStudent>() {
        @Override
        public ClassStudent createFromParcel(Parcel in) {
            return new ClassStudent(in);
        }

        @Override
        public ClassStudent[] newArray(int size) {
            return new ClassStudent[size];
        }
    };

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public int getRollNo() {
        return rollNo;
    }

    public void setRollNo(int rollNo) {
        this.rollNo = rollNo;
    }


    public String getParentName() {
        return parentName;
    }

    public void setFeeStatus(int feeStatus) {
        this.feeStatus = feeStatus;
    }

    public float getAveragePercent() {
        return averagePercent;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public int getFeeStatus() {
        return feeStatus;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 23 values, all fields but minMark, in declaration order; null Strings are allowed
        // by writeString.
        dest.writeString(studentName);
        dest.writeString(studentId);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(address);
        dest.writeString(guardianName);
        dest.writeInt(classId);
        dest.writeInt(sectionId);
        dest.writeInt(rollNo);
        dest.writeInt(presentCount);
        dest.writeInt(status);
        dest.writeInt(feeStatus);
        dest.writeInt(absentCount);
        dest.writeFloat(percentage);
        dest.writeFloat(averagePercent);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(sortOrder);
        dest.writeInt(rank);
        dest.writeString(parentName);
        dest.writeString(imageUrl);
        dest.writeString(dateOfBirth);
        dest.writeString(gender);
        dest.writeString(category);
    }
}
