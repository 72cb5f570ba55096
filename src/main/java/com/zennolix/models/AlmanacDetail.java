/*
 * Extends Almanac with selected ids and a pending-sync flag, default false.
 */
package com.zennolix.models;

import java.util.ArrayList;

/**
 * Holds the almanac info
 */

public class AlmanacDetail extends Almanac {

    public ArrayList<Integer> selectedIds;

    public boolean pendingSync = false;
}
