/*
 * Contract the e-class presenter uses to drive its screen: the item and type lists it fills, the
 * selected type, the swipe and bottom loading indicators, the empty view, a redraw hook, and
 * opening a chosen item.
 */
package app.eclasses;

import android.view.View;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.fragments.edoc.models.DocumentType;

import java.util.ArrayList;
import java.util.HashMap;

public interface EclassView
{
	public ArrayList<HashMap<String, String>> getContentItems();

	public ArrayList<DocumentType> getDocumentTypes();

	public void openContent(HashMap<String, String> item);

	public void hideRefreshing();

	public void showRefreshing();

	public HomeScreen getHomeScreen();

	public View getRootView();

	public void notifyDataChanged();

	public void setNoRecordVisibility(int visibility);

	public DocumentType getContentType();

	public void showBottomLoader();

	public void hideBottomLoader();

	/**
	 * The server's no_of_pages; load-more runs only when it is above 1.
	 */
	public void setTotalPage(int totalPage);
}
