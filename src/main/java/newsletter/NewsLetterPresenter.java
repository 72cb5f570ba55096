/*
 * Loads news pages for a NewsLetterView and writes them into the view's shared list. The
 * constructor sets up the view's UI, then either shows the empty state when offline or starts the
 * first load with the refresh spinner on. loadNews marks the view as loading and sends the request
 * with an empty cursor or the last item's date. On reply it parses the items, replaces or extends
 * the list depending on whether the spinner shows, and clears the loading flag and whichever
 * spinner it started. detach cuts the link, so later calls and replies do nothing.
 */
package newsletter;

import app.prefs.UserPreferences;
import app.storage.SourceType;
import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.DiaryRequest;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsLetterPresenter {
    private NewsLetterView view;

    /**
     * Must be built once the view's root exists, because it calls setGUI on getRootView. When
     * offline it only shows the empty view and a message, and nothing loads until a later refresh.
     */
    public NewsLetterPresenter(NewsLetterView view) {
        this.view = view;
        view.setGUI(view.getRootView());
        view.setAdapter();

        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            view.setNoRecordVisibility(View.VISIBLE);
            MessageUtils.showMessage(view.getRootView(), R.string.internet);
        } else {
            // The spinner must be on before loadNews(false), because the reply clears the old list
            // only while it is refreshing.
            view.getSwipeRefreshLayout().setRefreshing(true);
            loadNews(false);
        }

    }

    /**
     * Afterwards loadNews returns at once, and a reply already in flight is dropped at its null
     * check.
     */
    public void detach() {
        this.view = null;
    }

    public void loadNews(final boolean loadmore) {

        if (view == null) return;

        view.setLoading(true);

        // the creation date of the last loaded item is sent as the paging cursor
        String lastItemId = "";
        if (loadmore) {
            // loadmore needs at least one loaded item, since get(size - 1) throws on an empty
            // list.
            lastItemId = this.view.getNewsList().get(this.view.getNewsList().size() - 1).subject;
            view.showBottomLoader();
        }

        UserPreferences userInfo = view.getHomeScreen().userInfo;
        ApiRequest.getNewsLatter(view.getHomeScreen(), userInfo, view.getType(), lastItemId, StudentCache.getInstance(userInfo).getCurrentStudent().getLeaveType(), false, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object result) {

                if (view == null) return;

                if (success) {
                    try {
                        JSONObject responseObject = new JSONObject((String) result);
                        if (responseObject.getBoolean("success")) {
                            JSONObject obj = responseObject.getJSONObject("result");

                            view.setTotalPage(obj.getInt("no_of_pages"));

                            JSONArray objArray = obj.getJSONArray("news_lists");

                            JSONObject tobj;
                            DiaryRequest dobject;
                            // A refresh reply replaces the list; a load-more reply, which leaves
                            // the spinner off, appends to it.
                            if (view.getSwipeRefreshLayout().isRefreshing()) {
                                view.getNewsList().clear();
                            }
                            for (int i = 0; i < objArray.length(); i++) {
                                tobj = objArray.getJSONObject(i);

                                dobject = new DiaryRequest();

                                // Keys read with getString are required, so an item missing one
                                // throws and ends the loop there. notice_for and send_to_user fall
                                // back to 0 and an empty string.
                                dobject.sessionId = tobj.getString("notice");

                                dobject.page = tobj.optInt("notice_for", 0);
                                dobject.description = tobj.optString("send_to_user", "");

                                dobject.className = tobj.getString("class_section");
                                dobject.sectionName = tobj.getString("notice_subject");
                                // The date is stored in subject because that field is read back as
                                // the next page's cursor.
                                dobject.subject = tobj.getString("news_created_date");
                                dobject.title = tobj.getString("created_by");
                                dobject.date = tobj.getString("ago_time");

                                JSONArray attachment = null;

                                // news_letters_medias wins when present. The fallback
                                // activity_medias may be absent, in which case the item gets no
                                // attachments.
                                if (tobj.has("news_letters_medias")) {
                                    attachment = tobj.getJSONArray("news_letters_medias");
                                } else {
                                    attachment = tobj.optJSONArray("activity_medias");
                                }

                                if (attachment != null) {
                                    JSONObject aobject = null;

                                    DiaryAttachment da;
                                    for (int j = 0; j < attachment.length(); j++) {
                                        aobject = attachment.getJSONObject(j);

                                        da = new DiaryAttachment();

                                        da.setStorageKey(aobject.getString("thumb_name"));
                                        da.setFilePath(aobject.getString("file_name"));
                                        da.setStorage(SourceType.SERVER);

                                        da.setCaption(aobject.getString("ext"));
                                        da.setRemoteKey(aobject.getString("media_type"));
                                        // isNull is also true for a missing key, so the media type
                                        // defaults to 1 in both cases.
                                        da.setMediaType(aobject.isNull("m_type") ? 1 : aobject.getInt("m_type"));

                                        dobject.attachments.add(da);
                                    }
                                }
                                view.getNewsList().add(dobject);
                            }

                            view.notityChangedAdapter();

                        } else {
                            // A reply with success false has its text in messages.message, which
                            // is shown as it stands, and the list is left unchanged.
                            JSONObject obj = responseObject.getJSONObject("messages");
                            MessageUtils.showMessage(view.getRootView(), obj.getString("message"));
                        }
                    } catch (JSONException e) {
                        // Parse errors are logged, and items added before the error stay in the
                        // list and are shown. The cleanup below still runs, so the loading flag and
                        // spinners always reset.
                        e.printStackTrace();
                        view.notityChangedAdapter();
                    }
                }

                // Also runs after failed requests, which show no message of their own, and after
                // parse errors, so the flag, empty view and spinner are reset either way.
                view.setLoading(false);
                if (view.getNewsList().size() < 1) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }

                // Stops only the indicator this call started: the bottom loader for a load-more,
                // the pull-to-refresh spinner otherwise.
                if (loadmore) {
                    view.hideBottomLoader();
                } else {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                }

            }
        });
    }

}
