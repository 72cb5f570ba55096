/*
 * Contract that LeavePresenter uses to read the leave form and toggle its two progress bars. It
 * also reaches the host screen and swipe layout, and updates the fragment-held leaves list and its
 * adapter.
 */
package app.leave;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.ContactInfo;

import java.util.ArrayList;

public interface LeaveView {
    String getStartDate();

    void addLeave(ContactInfo contactInfo);

    String getReason();

    void showProgressBar(boolean b);

    void hideProgressBar(boolean b);

    String getDayType();

    void clearForm();

    HomeScreen getHomeScreen();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    String getEndDate();

    ArrayList<ContactInfo> getLeaveList();

    void refreshAdapter();

    void setAdapter();
}
