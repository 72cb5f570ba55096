/*
 * Contract between the birthday presenter and its screen: the spinner, the host activity, the
 * snackbar root, the list to refill and a redraw hook.
 */
package app.birthdays;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;
import java.util.HashMap;

public interface BirthdayView
{
	public SwipeRefreshLayout getRefreshLayout();

	public HomeScreen getHomeScreen();

	public View getRootView();

	public ArrayList<HashMap<String, String>> getBirthdays();

	public void notifyDataChanged();
}
