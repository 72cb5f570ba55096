/*
 * Defines the contract FeePresenter fills. It exposes the mutable fee and payment lists that the
 * presenter rebuilds in place, setters for the summary values and the balance-column flag, and the
 * spinner, pager, root view and host activity.
 */
package app.fees.presenter;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;

public interface FeeSummaryView {

    public SwipeRefreshLayout getSwipeRefreshLayout();

    public void setLoading(boolean b);

    public ArrayList<HashMap<String, String>> getFeeItems();

    public ArrayList<HashMap<String, String>> getPaymentItems();

    public void notifyListsUpdated();

    /**
     * The flag is 1 when payment rows carry a "balance" entry, and 1 is also the default when the
     * server omits it.
     */
    public void setBalanceColumn(int isBalance);

    public void setTotalBalance(double totalBalance);

    public void setTotalPaid(double totalPaid);

    public void setTotalUnpaid(double totalUnpaid);

    public void setSessions(String sessions);

    public void setSchoolPaymentStatus(int schoolPaymentStatus);

    public void setSchoolPaymentUrl(String schoolPaymentUrl);

    public View getRootView();

    public void setAdapter();

    public void setNoRecordVisibility(int visibility);

    public ViewPager getViewPager();

    public HomeScreen getHomeActivity();
}
