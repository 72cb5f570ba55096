/*
 * Serializable person record holding a first and last name, an address and an e-mail, each a
 * private string behind its getter and setter and null until set.
 */
package com.zennolix.models;

import java.io.Serializable;

/**
 * Model to hold a first name, last name, address and e-mail.
 */

public class PersonName implements Serializable {

    private String firstName;

    private String lastName;

    @SuppressWarnings("unused")
    public void ignoreNickname(String nickName) {
        // Intentionally does nothing
    }

    @SuppressWarnings("unused")
    public void ignoreMiddleName(String middleName) {
        // Intentionally does nothing
    }

    @SuppressWarnings("unused")
    public void ignoreSuffix(String suffix) {
        // Intentionally does nothing
    }

    private String address;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    private String email;

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getAddress() {
        return this.address;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
