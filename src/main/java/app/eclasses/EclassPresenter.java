/*
 * Talks to the server for the e-class screen. loadContents starts the first page load and
 * separately downloads the content types used by the filter. fetchContents builds the eclasses
 * query from the selected type, a last_sync_date cursor for further pages and the session id. It
 * then fills or extends the view's item list and reports the page count. Both requests stop
 * writing once detach has nulled the view.
 */
package app.eclasses;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.view.View;

import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.fragments.edoc.models.DocumentType;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.ResultCallback;

import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EclassPresenter
{
	private EclassView view;


	public EclassPresenter(EclassView view)
	{
		this.view = view;
	}


	public void loadContents()
	{
		if (view == null) return;
		// The first page is requested before the types arrive, so it uses the "All" type seeded by
		// the fragment.
		fetchContents(false);

		final BaseActivity activity = view.getHomeScreen();
		UserPreferences preferences = activity.userInfo;

		ApiRequest.getContentList(activity, preferences, new ApiRequest.ApiRequestListener()
		{
			@Override
			public void result(boolean success, Object result)
			{
				if (view == null) return;
				if (success)
				{
					try
					{
						JSONObject jo = new JSONObject((String) result);
						if (jo.getBoolean("success"))
						{
							// Rebuilt with "All" first, so index 0 in the filter keeps meaning no
							// type restriction.
							view.getDocumentTypes().clear();
							view.getDocumentTypes().add(new DocumentType(0, "All"));

							JSONArray data = jo.getJSONArray("result");
							for (int i = 0; i < data.length(); i++)
							{
								JSONObject json = data.getJSONObject(i);
								DocumentType documentType = new DocumentType();
								documentType.id = json.getInt("id");
								documentType.name = json.getString("name");
								view.getDocumentTypes().add(documentType);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}


	public void fetchContents(boolean isPagination)
	{
		if (view == null) return;
		final boolean loadMore = isPagination;

		String lastSyncDate = "";
		String contentType = "";

		if (loadMore)
		{
			// The cursor is the created_date of the last loaded item, so load-more needs a
			// non-empty list; an item created at T yields "&last_sync_date=T".
			lastSyncDate = "&last_sync_date=" + view.getContentItems().get(view.getContentItems().size() - 1).get("created_date");
			view.showBottomLoader();
		}
		else
		{
			view.showRefreshing();
		}

		FormBody formBody = new FormBody.Builder().build();

		ApiClient request = new ApiClient(view.getHomeScreen(), new ResultCallback()
		{
			@Override
			public void onSuccess(Object response)
			{
				try
				{
					if (view == null) return;
					JSONObject jo = new JSONObject((String) response);
					if (jo.getBoolean("success"))
					{
						JSONArray data = jo.getJSONObject("result").getJSONArray("results");
						view.setTotalPage(jo.getJSONObject("result").getInt("no_of_pages"));
						// A full reload replaces the list; a further page is appended after the
						// existing items.
						if (!loadMore) view.getContentItems().clear();
						for (int i = 0; i < data.length(); i++)
						{
							JSONObject news = data.getJSONObject(i);
							HashMap<String, String> map = new HashMap<>();
							map.put("title", news.getString("name"));
							map.put("image_name", news.getString("url"));
							// Every item from this endpoint is tagged media_type "1".
							map.put("media_type", "1");
							map.put("created_date", news.getString("created"));

							view.getContentItems().add(map);
						}
						view.notifyDataChanged();
					}
					else
					{
						MessageUtils.showSnackbar(view.getRootView(), jo.getString("message"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// A parse error shows the connection message.
					MessageUtils.showSnackbar(view.getRootView(), R.string.internet);
				}
			}

			@Override
			public void onFailure()
			{

			}

			@Override
			public void onFinished()
			{
				if (view == null) return;
				// Only a full reload updates the empty view; a further page just hides the bottom
				// loader.
				if (loadMore)
				{
					view.hideBottomLoader();
				}
				else
				{
					view.hideRefreshing();
					view.setNoRecordVisibility((view.getContentItems().size() < 1) ? View.VISIBLE : View.GONE);
				}
			}
		});

		UserPreferences preferences = view.getHomeScreen().userInfo;

		StringBuilder builder = new StringBuilder("eclasses");
		builder.append("?limit=10");
		// Type id 0 ("All") adds no filter. For example, type 3 and session 7 on a first page give
		// "eclasses?limit=10&content_type=3&session_id=7".
		builder.append((view.getContentType().id != 0 ? ("&content_type=" + view.getContentType().id) : contentType));
		builder.append(lastSyncDate);

		builder.append("&session_id=" + preferences.getSessionId());

		String role_id;
		// Role 100 sends the code of the school chosen in SchoolCache; other roles send their
		// stored school code.
		if (preferences.getRoleId() == 100)
		{
			role_id = SchoolCache.getInstance(preferences).getSelectedSchool().schoolCode;
		}
		else
		{
			role_id = preferences.getSchoolCode();
		}

		request.sendRequest(builder.toString(), role_id, formBody, true, ApiClient.RequestTarget.APP1);
	}


	public void detach()
	{
		view = null;
	}
}
