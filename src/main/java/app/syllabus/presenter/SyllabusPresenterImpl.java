/*
 * Fetches the current student's syllabus list and fills the view's shared item list. The
 * constructor wires up the view, then loads only when the list is empty and the network is
 * available. The reply's shape depends on the user's role: role 5 gets an object holding the list,
 * other roles get an array of class-section papers. onDestroy clears the view reference so a reply
 * arriving later is dropped.
 */
package app.syllabus.presenter;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zennolix.models.CodeLabel;

public class SyllabusPresenterImpl implements Presenter {

    /**
     * Becomes null after onDestroy; both loadSyllabus and its callback return early in that case.
     */
    SyllabusView view;

    public SyllabusPresenterImpl(SyllabusView view) {
        this.view = view;
        this.view.setGUI(this.view.getRootView());
        this.view.setAdapter();
        // Items already held, for example after the view is rebuilt, are shown without another
        // request.
        if (this.view.getItems().size() < 1) {
            if (NetworkUtils.isNetworkAvailable(this.view.getHomeScreen())) {
                loadSyllabus();
            } else {
                // Without a network, only a snackbar appears; progress and the empty view are left
                // unchanged.
                MessageUtils.showSnackbar(this.view.getRootView(), R.string.internet);

            }
        }
    }

    public void loadSyllabus() {
        if (view == null) {
            return;
        }
        view.showProgress();
        // Captured for the callback, which branches on the role of this same user.
        final UserPreferences userInfo = view.getHomeScreen().userInfo;
        ApiRequest.getSyllabus(
                view.getHomeScreen(),
                userInfo,
                StudentCache.getInstance(view.getHomeScreen().userInfo).getCurrentStudent().getStudentId(),
                new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object result) {
                        // The reply can arrive after the fragment is destroyed, so a detached
                        // presenter does nothing.
                        if (view == null) {
                            return;
                        }
                        view.hideProgress();
                        if (success) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) result);
                                if (userInfo.getRoleId() == 5) {
                                    if (!jsonObject.getBoolean("success")) {
                                        MessageUtils.showSnackbar(view.getRootView(), jsonObject.getString("messages"));
                                    } else {
                                        JSONObject data = jsonObject.getJSONObject("result");
                                        JSONArray datas = null;
                                        // The list is read from "syllaus" when present, otherwise
                                        // from "syllabus". If neither exists, getJSONArray throws
                                        // and the catch below empties the list.
                                        if (!data.has("syllaus")) {
                                            datas = data.getJSONArray("syllabus");
                                        } else {
                                            datas = data.getJSONArray("syllaus");
                                        }
                                        view.getItems().clear();
                                        for (int i = 0; i < datas.length(); i++) {
                                            JSONObject item = datas.getJSONObject(i);
                                            CodeLabel syllabus = new CodeLabel();
                                            syllabus.ignoreId(item.optInt(
                                                    "id"
                                            ));
                                            // The name is the code shown in the list, and the
                                            // description is the link that the fragment opens.
                                            syllabus.setCode(item.getString("name"));
                                            syllabus.setDescription(item.getString("syllabus"));

                                            view.getItems().add(syllabus);
                                        }
                                        view.notityChangedAdapter();

                                    }

                                } else {
                                    if (!jsonObject.getBoolean("success")) {
                                        MessageUtils.showSnackbar(view.getRootView(), jsonObject.getString("messages"));
                                    } else {
                                        JSONArray datas = jsonObject.getJSONArray("result");
                                        view.getItems().clear();
                                        for (int i = 0; i < datas.length(); i++) {
                                            JSONObject item = datas.getJSONObject(i);
                                            CodeLabel syllabus = new CodeLabel();
                                            // The code joins the class section and paper, so "8A"
                                            // and "Maths" become "8A-Maths".
                                            syllabus.setCode(item.getString("class_section") + "-" + item.getString("paper"));
                                            syllabus.setDescription(item.getString("syllabus_url"));
                                            view.getItems().add(syllabus);
                                        }
                                        view.notityChangedAdapter();

                                    }
                                }
                            } catch (Exception e) {
                                // Parse errors are printed and the list is emptied, so the
                                // empty-state check below shows the empty view.
                                e.printStackTrace();
                                view.getItems().clear();
                                view.notityChangedAdapter();
                            }
                        }
                        // Runs for every reply while attached. After a failed request or a refused
                        // reply the list keeps its earlier contents, and the empty view shows only
                        // when it holds nothing.
                        if (view.getItems().isEmpty()) {
                            view.setNoRecordVisibility(View.VISIBLE);
                        } else {
                            view.setNoRecordVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        view = null;
    }
}
