/*
 * Callbacks the details screen offers its attachment grid adapter.
 */
package com.zennolix.activities.activity_details;

import com.zennolix.models.DiaryAttachment;

import java.util.ArrayList;

public interface DetailsView {

    public DetailsScreen getActivity();
    public void openGallery(int position);
    public ArrayList<DiaryAttachment> getImages();
}
