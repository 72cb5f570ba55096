package com.zennolix.activities.homescreen.menu;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zennolix.models.Category;
import com.zennolix.models.LookupItem;

/**
 * Home Screen Presenter presenter.
 *
 */
public interface HomeScreenPresenter {
    /**
     * Get fragment for module
     */
    public Fragment getFragment(Category category);

    /**
     * Change session.
     */
    void changeSession(LookupItem session, View progressBar);

    /**
     * Request to log out.
     */
    void logout(View progressBar);

    /**
     * Call when the screen is destroyed. Request results that arrive afterwards are then ignored
     * and no longer touch the activity.
     */
    public void onDestroy();
}
