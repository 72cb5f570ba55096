/*
 * Serializable named list of string-to-string maps; the list starts empty and has no setter, so
 * callers add rows through the list that getEntries returns.
 */
package com.zennolix.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Model to hold a Keyed list of records info
 */

public class NamedRecords implements Serializable {

    public ArrayList<HashMap<String, String>> getEntries() {
        return entries;
    }

    private ArrayList<HashMap<String, String>> entries = new ArrayList<>();

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
