/*
 * Fetches student birthdays for the current user and writes them into the view's list.
 * loadBirthdays posts the user, role and session ids as a form, builds a display name for each
 * student and tells the view to redraw. detach cuts the link so late replies are ignored.
 */
package app.birthdays;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import com.zennolix.common.SchoolCache;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ResultCallback;

import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayPresenter
{
	private BirthdayView view;


	public BirthdayPresenter(BirthdayView view)
	{
		this.view = view;
	}


	public void loadBirthdays()
	{
		if (view == null) return;
		// Started here and turned off in onFinished.
		view.getRefreshLayout().setRefreshing(true);

		FormBody.Builder builder = new FormBody.Builder();
		final UserPreferences preferences = view.getHomeScreen().userInfo;

		builder.add("user_id", "" + preferences.getUserId());
		builder.add("role_id", "" + preferences.getRoleId());
		builder.add("session_id", "" + preferences.getSessionId());
		FormBody formBody = builder.build();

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
						JSONArray data = jo.getJSONArray("result");

						view.getBirthdays().clear();

						for (int i = 0; i < data.length(); i++)
						{
							JSONObject news = data.getJSONObject(i);
							HashMap<String, String> map = new HashMap<>();

							// The name is first_name alone when last_name is JSON null; otherwise
							// first and last name are joined by one space.
							String name = (news.isNull("last_name")) ? news.getString("first_name") : news.getString("first_name") + " " + news.getString("last_name");
							map.put("name", name);
							map.put("class_section", news.getString("class_section"));
							view.getBirthdays().add(map);
						}

						view.notifyDataChanged();
					}
					else
					{
						// When success is false the message sits under messages.message, and the
						// list keeps its previous contents.
						MessageUtils.showSnackbar(view.getRootView(), jo.getJSONObject("messages").getString("message"));
					}
				}
				catch (JSONException e)
				{
					// A parse error is only logged; nothing is shown to the user.
					e.printStackTrace();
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
				view.getRefreshLayout().setRefreshing(false);
			}
		});

		String role_id;
		// role_id holds a school code: role 100 takes the school selected in SchoolCache, and
		// every other role takes the code stored in preferences.
		if (preferences.getRoleId() == 100)
		{
			role_id = SchoolCache.getInstance(preferences).getSelectedSchool().schoolCode;
		}
		else
		{
			role_id = preferences.getSchoolCode();
		}

		request.sendRequest("users/studentBirthdays", role_id, formBody, false, ApiClient.RequestTarget.APP1);
	}


	public void detach()
	{
		view = null;
	}
}
