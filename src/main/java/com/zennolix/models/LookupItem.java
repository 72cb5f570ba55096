package com.zennolix.models;

/**
 * Id and label pair, shown by its label
 */
public class LookupItem {

    public int id;

    public String label;

    /**
     * Concatenating with "" turns a null label into the text "null" instead of throwing.
     */
    public String toString() {
        return ""+this.label;
    }
}
