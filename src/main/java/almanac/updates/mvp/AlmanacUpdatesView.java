/*
 * Lists what the presenter needs from its screen: progress and refresh indicators, a mutable
 * gallery list it fills in place, navigation to events and image sets, the host activity for
 * session data, and the empty-state switch.
 */
package almanac.updates.mvp;

import android.view.View;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;

public interface AlmanacUpdatesView {
    void showProgress();
    ArrayList<HashMap<String, String>> getGallery();
    void hideProgress();
    void openGallery(ArrayList<HashMap<String, String>> gallery);
    void openEvent(HashMap<String, String> event);
    void hideRefreshing();
    void showRefreshing();
    HomeScreen getHomeScreen();
    View getRootView();
    void notifyDataChanged();
    void setNoRecordVisibility(int visibility);
}
