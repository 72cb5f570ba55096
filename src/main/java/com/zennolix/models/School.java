package com.zennolix.models;

/**
 * One school of a multi-school (role 100) user, as stored in the "schoolList" preference.
 */
public class School {
    public int schoolId;
    public String schoolCode;
    public String schoolName;

    /**
     * Shown by list adapters. Concatenating with "" turns a null name into "null" instead of
     * throwing.
     */
    @Override
    public String toString() {
        return "" + schoolName;
    }
}
