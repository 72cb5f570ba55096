/*
 * Observable holding one progress value; updateProgress stores it and calls setChanged before
 * notifyObservers, since Observable notifies no one unless the object is marked changed.
 */
package com.zennolix.models;

import java.util.Observable;

/**
 * Notifies observers whenever the progress is updated.
 */

public class ProgressNotifier extends Observable {

    public int getProgress() {
        return progress;
    }

    private int progress = 0;

    public void updateProgress(int progress, String action, String desc, FeedbackData data) {
        this.progress = progress;
        setChanged();
        notifyObservers();
    }
}
