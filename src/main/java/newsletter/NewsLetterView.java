/*
 * Contract between NewsLetterPresenter and its screen: the presenter builds the UI through setGUI
 * and setAdapter, fills the list from getNewsList in place, and reports progress through the
 * loader, loading, page-count and empty-view setters.
 */
package newsletter;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.DiaryRequest;

import java.util.ArrayList;

public interface NewsLetterView {
    void setAdapter();

    void setGUI(View view);

    ArrayList<DiaryRequest> getNewsList();

    void openAttachments(DiaryRequest uMessage);

    HomeScreen getHomeScreen();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    void showBottomLoader();

    void hideBottomLoader();

    void setLoading(boolean loading);

    void setTotalPage(int totalPage);

    void notityChangedAdapter();

    void setNoRecordVisibility(int visibility);

    int getType();
}
