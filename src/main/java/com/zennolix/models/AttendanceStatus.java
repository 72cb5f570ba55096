package com.zennolix.models;

/**
 * Enum to hold the attendance states
 * Can be used as a string or an object
 */

public enum AttendanceStatus {

    PRESENT("P"),

    ABSENT("A"),

    LEAVE("L"),

    NONE(""),

    NOT_MARKED("NM"),

    HALF_LEAVE("HL"),

    PREPARATORY_LEAVE("PL");

    /**
     * Declaration order matters, because User parcels a status by its ordinal.
     */
    public String code;

    AttendanceStatus(String code) {
        this.code = code;
    }

    public String toString() {
        return this.code;
    }
}
