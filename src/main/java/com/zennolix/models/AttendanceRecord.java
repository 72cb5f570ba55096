/*
 * Serializable row for one student's attendance: name, roll number, father's name, class and
 * section names, role, class and session ids, the mark as an AttendanceStatus and a leave type.
 * Most fields are private with one getter and one setter each. The fields selection,
 * attendanceStatus, count, remarks and reason are public and can be set directly.
 */
package com.zennolix.models;

import java.io.Serializable;

/**
 * Model to hold the attendance data
 */

public class AttendanceRecord implements Serializable {

    private String name;

    private int studentId;

    private String rollNo;

    private String fatherName;

    private String className;

    private String sectionName;

    private int roleId;

    private int classId;

    private int sessionId;

    /**
     * Starts at 1, the same default that User.selection uses.
     */
    public int selection = 1;

    /**
     * Null until set; once set, its toString gives the short code, such as "P" for PRESENT or ""
     * for NONE.
     */
    public AttendanceStatus attendanceStatus;

    private int leaveType;

    /**
     * Starts at 0 and, being private, changes only through setSyncFlag.
     */
    private int syncFlag = 0;

    public AttendanceStatus getAttendanceStatus() {
        return attendanceStatus;
    }

    public void setLeaveType(int leaveType) {
        this.leaveType = leaveType;
    }

    public void setAttendanceStatus(AttendanceStatus attendanceStatus) {
        this.attendanceStatus = attendanceStatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getLeaveType() {
        return leaveType;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setRollNo(String rollNo) {
        this.rollNo = rollNo;
    }

    public String getClassName() {
        return className;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public int getStudentId() {
        return studentId;
    }

    public void setSyncFlag(int syncFlag) {
        this.syncFlag = syncFlag;
    }

    public String getRollNo() {
        return rollNo;
    }

    public String getFatherName() {
        return fatherName;
    }

    public int getRoleId() {
        return roleId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getClassId() {
        return classId;
    }

    public int getSyncFlag() {
        return syncFlag;
    }

    /**
     * These three public fields have no accessors and start as 0 or null.
     */
    public int count;

    public String remarks;

    public String reason;
}
