/*
 * Defines what ChatUserLoader needs from its screen: request inputs such as user type, class id
 * and session, control of the spinner and empty view, and the list and adapter it refills after
 * parsing.
 */
package com.zennolix.activities.feedback;

import app.prefs.UserPreferences;

import android.content.Context;
import android.view.View;

import com.zennolix.adapters.ChatUserAdapter;
import com.zennolix.models.ChatUser;

import java.util.ArrayList;

public interface ChatUserListView {
    Context getContext();
    UserPreferences getSession();
    int getUserType();
    int getClassId();
    void showRefreshing();
    void hideRefreshing();
    void setNoRecordVisibility(int visibility);
    void openReply(ChatUser chatUser);

    ChatUserAdapter getAdapter();
    View getRootView();
    ArrayList<ChatUser> getChatUsers();
}
