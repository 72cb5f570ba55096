/*
 * Holder for diary fields, with the session id kept as a string, page starting at 1 and
 * attachments starting as an empty list.
 */
package com.zennolix.models;

import java.util.ArrayList;

/**
 * Model to hold diary fields and attachments
 */

public class DiaryRequest {

    public String subject;

    public String sessionId;

    public String title;

    public String className;

    public String sectionName;

    public String description;

    public String date;

    public int page = 1;

    public ArrayList<DiaryAttachment> attachments = new ArrayList<>();
}
