/*
 * Serializable contact with private name, phone and e-mail strings, each read and written through
 * its getter and setter and null until set, plus a public code field with no accessor.
 */
package com.zennolix.models;

import java.io.Serializable;

/**
 * Contact info: name, phone and e-mail along with a code
 */

public class ContactInfo implements Serializable {

    @SuppressWarnings("unused")
    public String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String name;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    private String phone;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    private String email;
}
