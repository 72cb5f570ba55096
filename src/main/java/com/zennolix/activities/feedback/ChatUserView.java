/*
 * Accessors and callbacks a screen supplies to ChatUserPresenter: request inputs (context,
 * session, class section), a loading toggle, and the two user lists and adapter that parsed
 * parents are appended to.
 */
package com.zennolix.activities.feedback;

import app.prefs.UserPreferences;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zennolix.adapters.ChatUserAdapter;
import com.zennolix.models.ChatUser;

import java.util.ArrayList;

public interface ChatUserView {
    Context getContext();

    CoordinatorLayout getCoordinatorLayout();

    void setLoading(boolean loading);

    UserPreferences getSession();

    ChatUserAdapter getChatAdapter();

    ArrayList<ChatUser> getUserList();

    ArrayList<ChatUser> getFilteredUserList();

    void onChatUserSelected(ChatUser chatUser);

    int getClassSectionId();
}
