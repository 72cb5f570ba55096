/*
 * Fetches the signed-in student's exam marks through ApiRequest and turns the JSON reply into
 * NamedRecords: one per exam, each holding one string map per paper. The records replace the
 * contents of the list the MarksView owns, and then the view's adapter is refreshed. loadMarks
 * switches the loading state on, and the callback switches it off, clearing whichever indicator
 * was started: the swipe-refresh spinner or the progress view. After detach the view is null, so a
 * reply that arrives late returns without touching the screen.
 */
package app.marks;

import app.util.MessageUtils;
import app.util.NumberUtils;

import android.view.View;

import androidx.annotation.NonNull;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.NamedRecords;
import com.zennolix.networkOperations.ApiRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarksPresenter {

    /**
     * Null after detach. Both loadMarks and the request callback check it before any use.
     */
    private MarksView view;

    public MarksPresenter(@NonNull MarksView view) {
        this.view = view;
    }

    public void loadMarks() {
        if(view == null) return;

        view.setLoading(true);
        // A swipe gesture already shows its own spinner, so the separate progress indicator is
        // shown only for loads not started by a swipe.
        if (!view.getSwipeRefreshLayout().isRefreshing())
            view.showProgress();

        ApiRequest.getStudentMarks(view.getHomeActivity(), view.getHomeActivity().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                // The request can finish after detach has cleared the view.
                if(view == null) return;

                view.setLoading(false);

                // Ends whichever indicator loadMarks started, using the same isRefreshing test.
                if (view.getSwipeRefreshLayout().isRefreshing()) {
                    view.getSwipeRefreshLayout().setRefreshing(false);
                } else {
                    view.hideProgress();
                }

                if (success) {
                    try {
                        JSONObject jsonResult = new JSONObject((String) response);
                        if (jsonResult.getBoolean("success")) {
                            JSONArray jsonArray = jsonResult.getJSONArray("result");
                            // The list is replaced only once the whole response is read, so a
                            // failed request keeps the records already shown.
                            ArrayList<NamedRecords> records = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);

                                NamedRecords record = new NamedRecords();
                                record.setName(object.getString("exam_name"));
                                JSONArray myResult = object.getJSONArray("result");
                                for (int j = 0; j < myResult.length(); j++) {
                                    JSONObject object1 = myResult.getJSONObject(j);
                                    // A JSON null for obtained_marks becomes an empty string,
                                    // which the check below shows as "--".
                                    String obtainedMarks = object1.isNull("obtained_marks") ? "" : object1.getString("obtained_marks");
                                    int maxMark = object1.getInt("max_mark");
                                    HashMap<String, String> temp = new HashMap<>();

                                    if (obtainedMarks.length() < 1) {
                                        temp.put("marks", "--");
                                    } else {
                                        // When NumberUtils.isFloat accepts the value, the mark is
                                        // shown against its maximum. For example, "45.5" with
                                        // max_mark 100 becomes "45.5/100". Any other text is shown
                                        // as it is.
                                        if (NumberUtils.isFloat(obtainedMarks)) {
                                            temp.put("marks", obtainedMarks + "/" + maxMark);
                                        } else {
                                            temp.put("marks", obtainedMarks);
                                        }
                                    }
                                    temp.put("subject", object1.getString("paper_name"));
                                    temp.put("grade", object1.getString("grade"));
                                    // The raw obtained and maximum marks are kept beside the
                                    // display string, so users of the map are not bound to its
                                    // format.
                                    temp.put("obtained_marks", obtainedMarks);
                                    temp.put("max_mark", maxMark + "");

                                    record.getEntries().add(temp);
                                }

                                records.add(record);
                            }

                            view.getMarkRecords().clear();
                            view.getMarkRecords().addAll(records);
                            view.setAdapter();
                        } else {
                            MessageUtils.showMessage(view.getRootView(), jsonResult.getString("messages"));
                        }
                    } catch (JSONException e) {
                        // A reply that cannot be parsed shows the same network error as a failed
                        // request.
                        e.printStackTrace();
                        MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                    }
                } else {
                    MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
                }

                // This runs after every branch, so a failed refresh that keeps the earlier records
                // leaves the empty-state view hidden.
                view.setNoRecordVisibility(view.getMarkRecords().isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Call this when the screen goes away. Pending callbacks then return early instead of using a
     * dead view.
     */
    public void detach() {
        this.view = null;
    }
}
