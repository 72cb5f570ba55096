package com.zennolix.models;

/**
 * A menu entry or shop category: its id (the menu id, or 1000 logout and 1001 change password),
 * name and icon resource.
 */
public class Category {
    public int id;
    private String name;
    private int iconRes;

    public Category() {
    }

    public Category(int id, int iconRes, String name) {
        this.id = id;
        this.iconRes = iconRes;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The drawable resource id, 0 when none was set.
     */
    public int getIcon() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
