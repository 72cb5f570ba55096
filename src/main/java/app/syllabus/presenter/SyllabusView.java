/*
 * Callbacks the presenter uses to drive the syllabus screen: build the views, attach the adapter,
 * toggle progress and the empty state, refill the shared item list, and reach the host activity.
 */
package app.syllabus.presenter;

import android.view.View;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.CodeLabel;

import java.util.ArrayList;

public interface SyllabusView {

    ArrayList<CodeLabel> getItems();

    void onItemClick(CodeLabel message, View view);

    void hideProgress();

    void showProgress();

    HomeScreen getHomeScreen();

    View getRootView();

    void notityChangedAdapter();

    void setAdapter();

    void setGUI(View view);

    void setNoRecordVisibility(int visibility);
}
