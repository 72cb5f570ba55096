package com.zennolix.models;

/**
 * One gate-register entry. isVerified is 0 pending, 1 verified by code, 2 not applicable.
 */
public class Visitor {
    public int visitorId;
    public int isVerified;
    public String name;
    public String mobileNo;
    public String address;
    public String photo;
    public String documents;
    public String purpose;
    public String createdDate;
    public String visitingDate;
    public String inTime;
    public String outTime;
    public String cardId;
    public String contactPerson;
}
