/*
 * Runnable that calls onBackPressed on the given AddEnquiry when run.
 */
package com.zennolix.activities.addenquiry;

class BackPressTask implements Runnable {
    final AddEnquiry activity;
    BackPressTask(AddEnquiry enquiry) {
        activity = enquiry;
    }
    @Override
    public void run() {
        activity.onBackPressed();
    }
}
