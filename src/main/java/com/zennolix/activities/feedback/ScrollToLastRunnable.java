/*
 * When run, calls updateEmptyState on the held ReplyFeedback, so the call can be posted to a view.
 */
package com.zennolix.activities.feedback;

class ScrollToLastRunnable implements Runnable {
    final ReplyFeedback feedback;

    ScrollToLastRunnable(ReplyFeedback feedback) {
        this.feedback = feedback;
    }

    @Override
    public void run() {
        feedback.updateEmptyState();
    }
}
