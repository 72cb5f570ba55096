/*
 * Fetches the gallery list and one event's images from the server and hands the results to an
 * AlmanacUpdatesView. Each load sends an empty form body through ApiClient, with the session id in
 * the path and a school code, then parses the JSON reply in a callback. The view is the only
 * shared state: every callback checks it for null, and onDestroy clears it so replies arriving
 * after teardown are dropped. loadGallery fills the view's own list in place, while
 * loadEventImages builds a fresh list and passes it to openGallery.
 */
package almanac.updates.mvp;

import app.util.MessageUtils;

import android.view.View;

import com.zennolix.common.SchoolCache;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlmanacUpdatesPresenterImpl implements AlmanacUpdatesPresenter {

    /**
     * Null after onDestroy; each entry point and callback returns early in that case.
     */
    AlmanacUpdatesView view;

    public AlmanacUpdatesPresenterImpl(AlmanacUpdatesView view) {
        this.view = view;
    }

    @Override
    public void loadGallery() {
        if (view == null) return;
        // The pull-to-refresh spinner started here is stopped by hideRefreshing in onFinished.
        view.showRefreshing();
        FormBody body = new FormBody.Builder()
                .build();
        new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    if (view == null) return;
                    JSONObject json_data = new JSONObject((String) result);
                    boolean success = json_data.getBoolean("success");
                    if (success) {
                        JSONObject json_result = json_data.getJSONObject("result");
                        JSONArray galleryArray = json_result.getJSONArray("gallery");
                        // The view's list is cleared only after a successful reply has been parsed
                        // this far, so an unsuccessful reply keeps the previous entries on screen;
                        // an error partway through the loop leaves a partial list.
                        view.getGallery().clear();
                        for (int ii = 0; ii < galleryArray.length(); ii++) {
                            JSONObject obj = galleryArray.getJSONObject(ii);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("event_id", obj.getString("event_id"));
                            map.put("title", obj.getString("title"));
                            map.put("image_name", obj.getString("image_name"));
                            map.put("photo_count", obj.getString("photo_count"));
                            // Gallery entries are always marked media type 1, whatever the reply
                            // holds.
                            map.put("media_type", "1");
                            map.put("created_date", obj.getString("created_date"));
                            view.getGallery().add(map);
                        }
                        view.notifyDataChanged();
                    } else {
                        // When success is false, the top-level message is shown and the list is
                        // left unchanged.
                        MessageUtils.showSnackbar(view.getRootView(), json_data.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Redraws even on a parse error, so any entries already added appear.
                    view.notifyDataChanged();
                }
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onFinished() {
                if (view == null) return;
                view.hideRefreshing();
                // The empty view depends on the list after the request: 0 entries gives VISIBLE, 3
                // entries give GONE.
                view.setNoRecordVisibility(view.getGallery().size() < 1 ? View.VISIBLE : View.GONE);
            }
        // role 100 sends the selected school's code instead of the user's own
        }).sendRequest("gallery?session_id=" + view.getHomeScreen().userInfo.getSessionId(),
                view.getHomeScreen().userInfo.getRoleId() == 100
                        ? SchoolCache.getInstance(view.getHomeScreen().userInfo).getSelectedSchool().schoolCode
                        : view.getHomeScreen().userInfo.getSchoolCode(), body, true,
                ApiClient.RequestTarget.APP1);
    }

    @Override
    public void loadEventImages(String eventId) {
        if (view == null) return;
        // A modal progress dialog is used here rather than the refresh spinner, and hideProgress
        // in onFinished removes it.
        view.showProgress();
        FormBody body = new FormBody.Builder()
                .build();
        new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    if (view == null) return;
                    JSONObject json_data = new JSONObject((String) result);
                    boolean success = json_data.getBoolean("success");
                    if (success) {
                        JSONObject json_result = json_data.getJSONObject("result");
                        JSONArray galleryArray = json_result.getJSONArray("gallery");
                        // A new list rather than the view's own, so the event grid keeps its
                        // entries while the images open in another screen.
                        ArrayList<HashMap<String, String>> gallery = new ArrayList<>();
                        for (int ii = 0; ii < galleryArray.length(); ii++) {
                            JSONObject obj = galleryArray.getJSONObject(ii);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("id", obj.getString("id"));
                            map.put("image_name", obj.getString("image_name"));
                            // m_type is used when it is non-blank after trimming; optString
                            // returns an empty string for a missing key, so a missing or blank
                            // value gives "1", e.g. " " becomes "1" while "2" stays "2".
                            map.put("media_type", obj.optString("m_type") != null &&
                                    obj.optString("m_type").trim().length() >= 1 ?
                                    obj.optString("m_type") : "1");
                            // The reply's media_type field is stored under mime_type, because the
                            // map's media_type key already holds the m_type value above.
                            map.put("mime_type", obj.optString("media_type") + "");
                            gallery.add(map);
                        }
                        view.openGallery(gallery);
                    } else {
                        // Unlike loadGallery, this reads the failure text from a nested messages
                        // object.
                        MessageUtils.showSnackbar(view.getRootView(),
                                json_data.getJSONObject("messages").getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onFinished() {
                if (view == null) return;
                view.hideProgress();
            }
        }).sendRequest("gallery/gallery_list/" + eventId + "?session_id="
                        + view.getHomeScreen().userInfo.getSessionId(),
                view.getHomeScreen().userInfo.getRoleId() == 100
                        ? SchoolCache.getInstance(view.getHomeScreen().userInfo).getSelectedSchool().schoolCode
                        : view.getHomeScreen().userInfo.getSchoolCode(), body, true,
                ApiClient.RequestTarget.APP1);
    }

    @Override
    public void onDestroy() {
        // Drops the view reference; later calls and pending callbacks then return without touching
        // the UI.
        view = null;
    }
}
