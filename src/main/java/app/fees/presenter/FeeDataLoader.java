/*
 * Loads fee data over the network for a FeeListView and writes the results straight into lists
 * that the view owns. Creating the object starts a request for the months list, but only if a
 * network check passes at that moment. loadStudentFees fetches one row per student for the
 * selected class level and month, then refreshes the view and its empty state. saveRemarks posts a
 * remark form and shows the server's message. Every callback first checks the shared view field,
 * which detachView sets to null, so a reply that arrives late changes nothing on screen.
 */
package app.fees.presenter;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.Specification;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeeDataLoader {
    /**
     * Set to null by detachView. Each response callback returns at once while it is null.
     */
    FeeListView view;

    public FeeDataLoader(FeeListView view) {
        this.view = view;
        // The months list is requested only here, once per loader, and only when the network check
        // passes at construction time.
        if (NetworkUtils.isNetworkAvailable(view.getHomeActivity())) loadFeeMonths();
    }

    /**
     * Clears and refills the view's months list in place. The month picker is bound to that same
     * list object, so it shows whatever has been added by the time it opens.
     */
    private void loadFeeMonths() {
        ApiRequest.getFeeMonths(view.getHomeActivity(), view.getHomeActivity().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object resultObj) {
                if (view == null) return;
                if (success) {
                    try {
                        String response = (String) resultObj;
                        JSONObject jsonObject = new JSONObject(response);
                        // The list is cleared before the success flag is read. A reply whose
                        // "success" is false leaves the months empty instead of stale.
                        view.getMonths().clear();
                        if (jsonObject.getBoolean("success")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("result");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each array element is kept as a plain string, so ["Apr","May"]
                                // gives two entries.
                                view.getMonths().add(jsonArray.getString(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Turns the spinner on, then sends the school code, session id, selected class level and
     * selected month. The callback rebuilds the view's student rows and always sets the
     * empty-state visibility last.
     */
    public void loadStudentFees() {
        if (view == null) {
            return;
        }
        view.getSwipeRefreshLayout().setRefreshing(true);
        UserPreferences userInfo = view.getHomeActivity().userInfo;
        // The fragment returns an empty Specification when nothing is selected, so this is never
        // null there.
        Specification specs = view.getSelectedSpecification();

        ApiRequest.getUsersFeeList(view.getHomeActivity(), userInfo.getSchoolCode(),
                userInfo.getSessionId(), specs.getClassLevel(),
                view.getSelectedMonth(), new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object resultObj) {
                        if (view == null) return;
                        // The spinner is stopped before parsing, so it stops on failure as well as
                        // on success.
                        view.getSwipeRefreshLayout().setRefreshing(false);
                        if (success) {
                            try {
                                String response = (String) resultObj;
                                JSONObject jsonObject = new JSONObject(response);
                                // Rows are cleared in place before the success check. Any row
                                // already added stays if a later row fails to parse.
                                view.getStudentRows().clear();
                                if (jsonObject.getBoolean("success")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject rowObject = jsonArray.getJSONObject(i);
                                        HashMap<String, String> data = new HashMap<>();
                                        data.put("roll_no", rowObject.getString("roll_no"));
                                        // Keys read with optString default to "". Keys read with
                                        // getString throw when absent, and the catch below ends
                                        // the loop at that row.
                                        data.put("student_session_id", rowObject.optString("student_session_id", ""));
                                        data.put("pay_mon", rowObject.getString("pay_mon"));
                                        data.put("student_name", rowObject.getString("student_name"));
                                        data.put("father_name", rowObject.getString("father_name"));
                                        // Both mobile numbers may be "". showRemarkDialog uses
                                        // m_mobile_no only when it is longer than five characters.
                                        data.put("m_mobile_no", rowObject.optString("m_mobile_no", ""));
                                        data.put("f_mobile_no", rowObject.optString("f_mobile_no", ""));
                                        data.put("paid", rowObject.getString("paid"));
                                        data.put("total_amount", rowObject.getString("total_amount"));
                                        data.put("balance", rowObject.getString("balance"));
                                        view.getStudentRows().add(data);
                                    }
                                    view.refreshAdapter();
                                } else {
                                    // The adapter is redrawn in every branch after the clear, so a
                                    // failed reply shows an empty list rather than the old rows.
                                    view.refreshAdapter();
                                    MessageUtils.showSnackbar(view.getRootView(), jsonObject.getString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                view.refreshAdapter();
                                // Any exception lands here, including a non-String result failing
                                // the cast, and the user sees the generic connection error.
                                MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                            }
                        }
                        // This also runs when the request itself failed. In that case the rows
                        // were not touched, so the empty state follows the previous contents.
                        view.setNoRecordVisibility(view.getStudentRows().isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Combines the caller's session id, mobile number and remark text with the user, role and
     * session ids from the logged-in user's preferences. The server's reply message is then shown
     * in a snackbar.
     */
    public void saveRemarks(String sessionId, String mobileNo, String remarks) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("student_session_id", sessionId);
        builder.add("mobile_no", mobileNo);
        builder.add("remarks", remarks);
        // Concatenating with "" turns each id into its string form for the form body.
        builder.add("user_id", "" + view.getHomeActivity().userInfo.getUserId());
        builder.add("role_id", "" + view.getHomeActivity().userInfo.getRoleId());
        builder.add("session_id", "" + view.getHomeActivity().userInfo.getSessionId());

        ApiRequest.addFeeRemarks(view.getHomeActivity(), builder, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object resultObj) {
                if (view == null) return;
                if (success) {
                    try {
                        JSONObject json = new JSONObject(resultObj.toString());
                        MessageUtils.showSnackbar(view.getRootView(), json.getString("message"));
                        // Returning here skips the generic error below. Only a successful,
                        // parseable reply avoids it.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the request failed or the reply was not valid JSON with a "message"
                // field.
                MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
            }
        });
    }

    /**
     * Called from the fragment's onDestroyView, so requests still in flight find no view when they
     * finish.
     */
    public void detachView() {
        view = null;
    }
}
