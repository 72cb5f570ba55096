/*
 * The operations CreateHomework exposes for the send bar, media pickers, gallery viewing and
 * retrying posts, plus read access to its post list.
 */
package com.zennolix.activities.creation;

import android.view.View;

import com.zennolix.models.Almanac;

import java.util.ArrayList;

public interface CreationView {

    void sendButtonPressed(View view);

    void showGallery(Almanac activity);

    void openCamera(View view);

    void openGallery(View view);

    void attachFile(View view);

    ArrayList<Almanac> getActivities();

    void retryActivity(int position);

}
