/*
 * Fetches the live channel list from the server and turns the JSON reply into StreamChannel
 * objects, which it writes straight into the list the view owns. It then tells the view to show
 * the channels or an empty message. The network callback arrives later, so clearView detaches the
 * view, and any reply after that is dropped instead of touching torn-down widgets.
 */
package com.zennolix.fragments.livestreaming;

import app.util.MessageUtils;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelLoader {
    private ChannelListView view;

    public ChannelLoader(ChannelListView view) {
        this.view = view;
    }

    public void loadChannels() {
        // After clearView this is a no-op, so a reload from a late timer cannot reach a destroyed
        // screen.
        if (view == null) {
            return;
        }

        // Without a connection only a message is shown and no request is sent, so the loading
        // indicator stays visible.
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showMessage(view.getRootView(), R.string.internet);
            return;
        }
        ApiRequest.getChannels(view.getHomeScreen(), new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean status, Object obj) {
                // Checked again because the view may have been detached while the request was in
                // flight.
                if (view == null) {
                    return;
                }

                view.hideLoading();
                if (status) {
                    try {
                        JSONObject json = new JSONObject((String) obj);
                        if (json.getBoolean("success")) {
                            // The shared list is emptied before refilling, so a reload replaces
                            // the channels rather than appending duplicates.
                            view.getChannels().clear();
                            JSONArray data = json.getJSONArray("result");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj1 = data.getJSONObject(i);
                                StreamChannel channel = new StreamChannel();
                                channel.apiUrl = obj1.getString("api_url");
                                channel.title = obj1.getString("title");
                                channel.plan = obj1.getString("plan");
                                // The server sends minutes; for example time_left 5 becomes 300000
                                // ms, which is what the fragment's countdown consumes.
                                channel.timeLeftMillis = TimeUnit.MINUTES.toMillis(obj1.getInt("time_left"));
                                view.getChannels().add(channel);
                            }
                            //updating view
                            if (view.getChannels().size() > 0) {
                                view.showChannels();
                            } else {
                                view.showEmptyMessage(view.getHomeScreen().getString(R.string.channel_details_not_available));
                            }
                            // Returning here skips the generic network error below, which is meant
                            // only for failed requests or unparsable replies.
                            return;
                        } else {
                            view.showEmptyMessage(json.getString("message"));
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when status is false or when parsing threw, for example a missing
                // "result" key or a non-string reply.
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }
        });
    }

    public void clearView() {
        view = null;
    }
}
