/*
 * Serializable pair of a code string and its description, each private with a getter and a setter,
 * and each null until set.
 */
package com.zennolix.models;

import java.io.Serializable;

/**
 * Model to hold a code and its description
 */

public class CodeLabel implements Serializable {

    private String code;

    private String description;

    public String getCode() {
        return code;
    }

    @SuppressWarnings("unused")
    public void ignoreId(int id) {
        // Intentionally does nothing
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
