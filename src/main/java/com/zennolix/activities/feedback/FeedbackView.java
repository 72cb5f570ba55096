/*
 * Contract between a feedback screen and FeedbackPresenter. The screen exposes its context,
 * session, class section and current form and filter selections, and owns the feedback list and
 * its adapter. It receives callbacks for progress, dimming, page totals and picker choices, while
 * the presenter reads the selections on submit and refreshes the list through
 * notityChangedAdapter, updateItemCount and updateEmptyState.
 */
package com.zennolix.activities.feedback;

import app.prefs.UserPreferences;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zennolix.models.FeedbackData;
import com.zennolix.models.Paper;
import com.zennolix.models.User;

import java.util.ArrayList;

public interface FeedbackView {

    int getClassSectionId();

    CoordinatorLayout getCoordinatorLayout();

    Context getContext();

    void updateEmptyState();

    String getDescription();

    void resetForm();

    void setDimAmount(float v);

    UserPreferences getSession();

    /**
     * FeedbackPresenter calls it after a load-more page, passing the previous size plus the number
     * of entries added.
     */
    void updateItemCount(int i);

    void notityChangedAdapter();

    void onFeedbackSubmitted();

    void onUserSelected(User item);

    void onPaperSelected(Paper item);

    void setProgressVisibility(int visibility);

    void setTotalPage(int tp);

    void setFilter(String label, String type);

    int getListSize();

    ArrayList<FeedbackData> getFeedbackItems();

    boolean isReadOnly();

    int getSelectedPaperId();

    int getSelectedStudentId();

    int getSelectedTeacherId();

    String getSelectedTitle();

    String getCategory();

    void onFeedbackSelected(FeedbackData item);
}
