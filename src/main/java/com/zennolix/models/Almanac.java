/*
 * Serializable model for one diary entry: its ids, subject, dates, texts, status codes and an
 * attachments list, kept in public fields, some of which also have getters and setters.
 * EditDiaryService receives it as the "almanac" intent extra. It uploads the attachments in
 * images, fills in their remote links and sends the entry to the server, echoing logId and type in
 * every broadcast. The last three fields serve the notification list instead: a row position, a
 * delivery text and a paging cursor.
 */
package com.zennolix.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model to hold almanac info
 */

public class Almanac implements Serializable {

    /**
     * Sent back as "log_id" in EditDiaryService's progress and result broadcasts, so listeners can
     * match the broadcast to this entry.
     */
    public int logId;

    public String sessionName;

    public String subject;

    public String date;

    public String title;

    public String thumbnail;

    /**
     * Starts as an empty list, so callers can add to it without a null check; EditDiaryService
     * walks it in order and updates each attachment in place.
     */
    public ArrayList<DiaryAttachment> images = new ArrayList<>();

    public String description;

    public String attachmentUrl;

    public int count;

    public int order = 0;

    /**
     * Echoed as the "type" extra in EditDiaryService broadcasts; 0 until set.
     */
    public int type = 0;

    public int status = 0;

    public String remarks;

    public String homework;

    public String location;

    public int rank = 0;

    public String note;

    /**
     * Defaults to 1, unlike the other int flags, which default to 0.
     */
    public int visibility = 1;

    public String remark;

    public String comment;

    public String author;

    public int flags = 0;

    /**
     * Position of the item in the notification list; NotificationPresenter sets it when it
     * appends the item and refreshes that row by it.
     */
    public int id;

    /**
     * Delivery text of a notification being sent: "Sending...", "Sent" or "Failed".
     */
    public String statusText;

    /**
     * Paging cursor: the date of the oldest loaded notification.
     */
    public String lastDate;

    public String getSubject() {
        return subject;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getType() {
        return type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public int getCount() {
        return count;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setHomework(String homework) {
        this.homework = homework;
    }

    public String getLocation() {
        return location;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHomework() {
        return homework;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getLogId() {
        return logId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the list itself, not a copy, so attachments changed through it are changed in this
     * entry.
     */
    public ArrayList<DiaryAttachment> getImages() {
        return images;
    }

    public int getOrder() {
        return order;
    }

    public String getRemarks() {
        return remarks;
    }

    public int getStatus() {
        return status;
    }
}
