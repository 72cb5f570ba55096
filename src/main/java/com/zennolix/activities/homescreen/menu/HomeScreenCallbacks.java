/*
 * Declares the calls a presenter makes back into the home screen: building the GUI, view pager,
 * tabs and side menu, reaching the activity and its two category lists, changing page, closing the
 * drawer and logging out.
 */
package com.zennolix.activities.homescreen.menu;

import android.view.View;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Category;

import java.util.ArrayList;

/**
 * To provide callbacks from the presenter to Home Screen.
 *
 */
public interface HomeScreenCallbacks {
    void setGUI();

    void setupViewPager();

    void setupTabLayout();

    void setupTabs();

    void setupSideMenu();

    HomeScreen getActivity();

    ArrayList<Category> getCategories();

    ArrayList<Category> getNavCategories();

    void setCurrentPage(int page);

    void closeDrawer();

    void onLogoutConfirmed();

    void logout(View progressBar);
}
