package com.zennolix.models;

import java.io.Serializable;

/**
 * A leave, event or expense request awaiting approval. status is "Approved", "Rejected", or empty
 * while pending. Serializable, as the lists keep their rows in the saved state.
 */
public class Approval implements Serializable {
    public int id;
    public int userId;
    public int roleId;
    public String name;
    public String reason;
    public String requestFor;
    public String status;
    public String createdDate;
    public String timeAgo;
    public String applyDate;
}
