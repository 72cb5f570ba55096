package com.zennolix.models;

/**
 * An id with its display name, e.g. a notice recipient; id 0 stands for "everyone".
 */
public class IdNamePair {
    public int id;
    public String name;

    public IdNamePair(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
