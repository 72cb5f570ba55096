/*
 * Defines the screen contract that NotificationPresenter uses to read the item list, message text
 * and user preferences, and to refresh rows, scroll and show progress.
 */
package com.zennolix.CEOLogin.create_notification;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.prefs.UserPreferences;

import com.zennolix.models.AlmanacDetail;

import java.util.ArrayList;

public interface NotificationView {

    void setProgressVisibility(int visibility);

    void resendItem(AlmanacDetail item);

    void scrollToItem(int position);

    ArrayList<AlmanacDetail> getItems();

    CoordinatorLayout getRootLayout();

    Context getContext();

    String getDescription();

    UserPreferences getUserInfo();

    void notifyItemChangedAt(int position);

    void notityChangedAdapter();

    void clearInput();

    /**
     * Index of the last visible row, used as the anchor for scrolling after older entries load.
     */
    int getLastPosition();

    void scrollToLast();

    void setTotalPage(int totalPage);
}
