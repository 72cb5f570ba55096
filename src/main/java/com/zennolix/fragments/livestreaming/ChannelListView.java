/*
 * Screen contract that ChannelLoader fills: it supplies the channel list, host activity and root
 * view, and shows loading, channel or empty states.
 */
package com.zennolix.fragments.livestreaming;

import android.view.View;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;

public interface ChannelListView {
    void hideLoading();

    void showChannels();

    void showEmptyMessage(String message);

    ArrayList<StreamChannel> getChannels();

    HomeScreen getHomeScreen();

    View getRootView();
}
