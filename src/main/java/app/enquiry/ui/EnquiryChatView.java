/*
 * This is the screen contract the controller works through: the host activity, the root view for
 * snackbars, the refresh layout, progress and empty-state toggles, and the shared enquiry list and
 * adapter.
 */
package app.enquiry.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.EnquiryAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public interface EnquiryChatView {
    HomeScreen getHomeScreen();
    View getRootView();
    SwipeRefreshLayout getSwipeRefreshLayout();
    void setProgressVisibility(int visibility);
    void setNoRecordVisibility(int visibility);
    /**
     * The controller clears and appends to this list directly, then notifies getAdapter() with
     * positions in it.
     */
    ArrayList<HashMap<String, String>> getEnquiries();
    EnquiryAdapter getAdapter();
    void showItalkList(ImageView button, String enquiryId);
    void sendNotification(ImageView button, String enquiryId, String message);
}
