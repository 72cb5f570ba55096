/*
 * Parcelable user or student record with public fields for ids, names, class and session, roll and
 * registration numbers, mobile number, role and an attendance mark. It is built empty or from an
 * id and a name. It is copied across Android components by writing each field to a Parcel and
 * reading the fields back in the same order through CREATOR.
 */
package com.zennolix.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

/**
 * Model to hold the user info
 */
@Keep
public class User implements Parcelable {

    public User(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Shows the name alone when role_name is null or empty, otherwise appends the role in
     * brackets: name "N" with role "R" gives "N (R)".
     */
    public String toString() {
        if(TextUtils.isEmpty(role_name))
            return this.name;
        else return this.name + " (" + role_name + ")";
    }

    public int id;

    public int selection = 1;

    public String avatar;

    public AttendanceStatus attendance_status;

    public int student_sessin_map_id = 0;

    public String father_name;

    public String name;

    public int class_section_id;

    public int session_id;

    public String class_name;

    public String roll_no;

    public int role_id;

    public String mobile_no;

    /**
     * Starts as an empty string, so toString shows the bare name until a role is set.
     */
    public String role_name = "";

    public int leave_type;

    public String reg_no;

    public User() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later value.
     */
    protected User(Parcel in) {
        id = in.readInt();
        selection = in.readInt();
        avatar = in.readString();
        int tmpAttendance_status = in.readInt();
        // -1 stands for a null mark; any other value is an index into AttendanceStatus.values(),
        // so the enum's order must be the same when reading as when writing.
        attendance_status = tmpAttendance_status == -1 ? null : AttendanceStatus.values()[tmpAttendance_status];
        student_sessin_map_id = in.readInt();
        father_name = in.readString();
        name = in.readString();
        class_section_id = in.readInt();
        session_id = in.readInt();
        class_name = in.readString();
        roll_no = in.readString();
        role_id = in.readInt();
        mobile_no = in.readString();
        role_name = in.readString();
        leave_type = in.readInt();
        reg_no = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(selection);
        dest.writeString(avatar);
        dest.writeInt(attendance_status == null ? -1 : attendance_status.ordinal());
        dest.writeInt(student_sessin_map_id);
        dest.writeString(father_name);
        dest.writeString(name);
        dest.writeInt(class_section_id);
        dest.writeInt(session_id);
        dest.writeString(class_name);
        dest.writeString(roll_no);
        dest.writeInt(role_id);
        dest.writeString(mobile_no);
        dest.writeString(role_name);
        dest.writeInt(leave_type);
        dest.writeString(reg_no);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
