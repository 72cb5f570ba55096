/*
 * Creates outgoing AlmanacDetail entries, sends each to its selected schools one request at a
 * time, and loads earlier entries into the view's list. An item's status goes from 0 while sending
 * to 1 or -1, and these changes run on the UI thread of the CreateNotification behind the view.
 * After detach the view is null and network callbacks return without touching it. send,
 * sendToSchools and loadActivities themselves need an attached view.
 */
package com.zennolix.CEOLogin.create_notification;

import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ActivityParser;
import com.zennolix.common.SchoolCache;
import com.zennolix.models.Almanac;
import com.zennolix.models.AlmanacDetail;
import com.zennolix.models.School;
import com.zennolix.networkOperations.ApiRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPresenter {

    /**
     * Set to null by detach, and checked by each network callback before use.
     */
    NotificationView view;

    NotificationPresenter(NotificationView view) {
        this.view = view;
    }

    /**
     * Status 1 means sent, -1 failed and 0 sending.
     */
    private void updateItemStatus(final Almanac almanac, final int status, final String statusText) {
        ((CreateNotification) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                almanac.status = status;
                almanac.statusText = statusText;
                view.notifyItemChangedAt(view.getItems().indexOf(almanac));
            }
        });
    }

    // Sends the item to the selected schools one after another
    private void sendAt(final AlmanacDetail item, final int index) {
        // For role id 100, the school at list position selectedIds[index] supplies the code. For
        // other roles, the user's own school code is used at every index.
        String schoolCode = view.getUserInfo().getRoleId() == 100 ?
                ((School) SchoolCache.getInstance(view.getUserInfo()).getSchools().get(item.selectedIds.get(index))).schoolCode : view.getUserInfo().getSchoolCode();

        ApiRequest.sendNotification(item, view.getUserInfo(), schoolCode, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                if (view == null)
                    return;

                if (success) {
                    // Only success at the last index marks the item Sent. For example, with
                    // selectedIds [2, 0], success at index 0 sends to the school at position 0
                    // next, and success there gives Sent. Any failure stops the chain with Failed,
                    // so the remaining schools are not tried.
                    if (index == item.selectedIds.size() - 1) {
                        updateItemStatus(item, 1, "Sent");
                    } else {
                        sendAt(item, index + 1);
                    }
                } else {
                    updateItemStatus(item, -1, "Failed");
                }
            }
        });


    }

    public void detach() {
        view = null;
    }

    public void send(AlmanacDetail item) {
        // Refreshes the row first, then restarts from index 0, including schools that earlier
        // succeeded.
        view.notifyItemChangedAt(view.getItems().indexOf(item));
        sendAt(item, 0);
    }

    public void sendToSchools(ArrayList<Integer> selectedIds) {
        AlmanacDetail item = new AlmanacDetail();
        // The id equals the item's index once appended.
        item.id = view.getItems().size();
        item.pendingSync = true;
        item.selectedIds = selectedIds;
        item.setStatusText("Sending...");
        item.setStatus(0);
        item.setHomework(view.getDescription());
        // Uses the device's local time in a fixed English-locale pattern, for example 2000-01-31
        // 13:05:09.
        item.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(System.currentTimeMillis()));
        // The title is the local send time, sent as local_created.
        item.setTitle(item.date);
        item.lastDate = item.date;
        // Type 8 matches the activity type that loadActivities requests.
        item.setType(8);
        view.clearInput();

        view.getItems().add(item);
        view.notityChangedAdapter();
        view.scrollToLast();
        sendAt(item, 0);
    }

    public void loadActivities(final boolean loadMore) {
        // Older pages use the lastDate of the first entry in the list, so loadMore needs a list
        // that is not empty. An empty string asks for the newest page.
        String lastDate = loadMore ? view.getItems().get(0).lastDate : "";
        view.setProgressVisibility(View.VISIBLE);
        ApiRequest.getActivity(view.getContext(), view.getUserInfo(), 8, lastDate, "", new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {
                if (view == null)
                    return;

                // Progress is hidden before the result is checked, which lets the screen's scroll
                // listener start another load.
                view.setProgressVisibility(View.GONE);
                if (success) {
                    try {
                        JSONObject jObj = new JSONObject((String) result);
                        boolean isSuccess = jObj.getBoolean("success");
                        if (isSuccess) {

                            JSONObject response = jObj.getJSONObject("result");
                            view.setTotalPage(response.getInt("no_of_pages"));
                            JSONArray homework = response.getJSONArray("activity_lists");
                            ActivityParser.prependActivities(view.getItems(), homework);
                            if (loadMore) {
                                // The position is read before notifying and offset by the number
                                // of new entries, so roughly the same rows stay in view. For
                                // example, 5 new entries with a last visible child index of 9
                                // scrolls to 14.
                                int position = view.getLastPosition();
                                view.notityChangedAdapter();
                                view.scrollToItem(homework.length() + position);
                            } else {
                                view.notityChangedAdapter();
                                view.scrollToLast();
                            }

                        } else {
                            // On failure the message is nested under messages.
                            String message = jObj.getJSONObject("messages").getString("message");
                            MessageUtils.showMessage(view.getRootLayout(), message);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        MessageUtils.showMessage(view.getRootLayout(), R.string.internet_error);
                    }
                }
            }
        });
    }
}
