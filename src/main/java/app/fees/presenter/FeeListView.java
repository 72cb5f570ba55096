/*
 * Defines the contract FeeDataLoader uses to drive a per-student fee list screen. It reads the
 * selected class and month, fills getMonths and getStudentRows in place, and asks for redraws,
 * spinner changes and empty-state changes.
 */
package app.fees.presenter;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.Specification;

import java.util.ArrayList;
import java.util.HashMap;

public interface FeeListView {

    public Specification getSelectedSpecification();

    public void refreshAdapter();

    /**
     * The implementer owns this mutable list, and the loader clears and refills it between
     * redraws.
     */
    public ArrayList<HashMap<String, String>> getStudentRows();

    public ArrayList<String> getMonths();

    public String getSelectedMonth();

    public void callGuardian(View view, String mobileNo);

    public void showRemarkDialog(HashMap<String, String> data);

    public void showHistoryDialog(HashMap<String, String> data);

    public SwipeRefreshLayout getSwipeRefreshLayout();

    public void setNoRecordVisibility(int visibility);

    public HomeScreen getHomeActivity();

    public View getRootView();
}
