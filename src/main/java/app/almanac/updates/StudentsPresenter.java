/*
 * Loads the students of the view's current section and writes them into the view's shared
 * studentFields list. refresh checks connectivity, starts the spinner, and sends getStudentsList
 * with the id from getSpecificationId. It parses the JSON reply into one StudentKeyValue list per
 * student, then drives setEditable and the empty-state view. detach nulls the view; refresh and
 * the reply callback both stop when it is null, so a reply that arrives after teardown changes
 * nothing.
 */
package app.almanac.updates;

import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.StudentKeyValue;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentsPresenter {

    /**
     * Null after detach. Every use is guarded by a null check.
     */
    private UpdatesView view;

    public StudentsPresenter(UpdatesView view) {
        this.view = view;
    }

    public void refresh() {
        if (view == null)
            return;
        // When offline only a message is shown. The spinner is not started and the current list is
        // left as it is.
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showMessage(view.getRootView(), R.string.internet);
            return;
        }
        view.getSwipeRefreshLayout().setRefreshing(true);
        ApiRequest.getStudentsList(view.getHomeScreen(),
                view.getHomeScreen().userInfo, view.getSpecificationId() + "",
                new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object result) {
                        if (view == null)
                            return;
                        view.getSwipeRefreshLayout().setRefreshing(false);
                        if (success) {
                            try {
                                // The reply must hold a boolean "success", then "result" with a
                                // "StudentDetails" array whose items each carry a "Fields" array
                                // of name/value objects, plus an integer "isUpdate".
                                JSONObject jsonObject = new JSONObject((String) result);
                                boolean status = jsonObject.getBoolean("success");
                                if (status) {
                                    jsonObject = jsonObject.getJSONObject("result");
                                    JSONArray jsonArray = jsonObject.getJSONArray("StudentDetails");
                                    // The list is replaced only after the whole reply has been
                                    // parsed, so an error or malformed reply keeps the
                                    // previous rows.
                                    ArrayList<ArrayList<StudentKeyValue>> parsedFields = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONArray infoJSON = jsonArray.getJSONObject(i).getJSONArray("Fields");
                                        ArrayList<StudentKeyValue> keyValueArrayList = new ArrayList<>();
                                        JSONObject object;
                                        for (int j = 0; j < infoJSON.length(); j++) {
                                            object = infoJSON.getJSONObject(j);
                                            StudentKeyValue keyValue = new StudentKeyValue(object.
                                                    getString("name"), object.getString("value"));
                                            // Fields whose name is blank or equal to "null" in any
                                            // case are skipped. Values that are empty, blank or
                                            // "null" become "". So
                                            // {"name":"gender","value":"NULL"} is kept with an
                                            // empty value.
                                            if (keyValue.key.equalsIgnoreCase("null")
                                                    || keyValue.key.trim().length() <= 0)
                                                continue;
                                            if (keyValue.value.isEmpty()
                                                    || keyValue.value.equalsIgnoreCase("null")
                                                    || keyValue.value.trim().length() == 0) {
                                                keyValue.value = "";
                                            }
                                            keyValueArrayList.add(keyValue);
                                        }
                                        parsedFields.add(keyValueArrayList);
                                    }
                                    // Editing is allowed only when isUpdate equals 1. A missing
                                    // key throws before the list is touched.
                                    boolean editable = jsonObject.getInt("isUpdate") == 1;
                                    view.getStudentFields().clear();
                                    view.getStudentFields().addAll(parsedFields);
                                    view.setEditable(editable);
                                } else {
                                    MessageUtils.showMessage(view.getRootView(), jsonObject.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                            }
                        }
                        // Runs whether or not the request succeeded, so after a failure the rows
                        // already held decide. A list emptied by a section change therefore shows
                        // the no-record view.
                        if (view.getStudentFields().size() < 1) {
                            view.setNoRecordVisibility(View.VISIBLE);
                        } else {
                            view.setNoRecordVisibility(View.GONE);
                        }
                        view.getSwipeRefreshLayout().setRefreshing(false);
                    }
                });
    }

    public void detach() {
        view = null;
    }
}
