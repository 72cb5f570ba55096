/*
 * Fetches the fee summary for the student currently held in StudentCache and pushes it into a
 * FeeSummaryView. That covers the totals, sessions, payment status and URL, the fee breakdown
 * list, the payment history list and the balance-column flag. After filling the lists, the
 * callback notifies the view, sets the column flag and then sets the adapter. A Handler and
 * self-reposting Runnable can rotate the view's pager, and the loop stops once onDestroy nulls the
 * view. Every callback checks that view field before touching the UI.
 */
package app.fees.presenter;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.os.Handler;
import android.view.View;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.StudentCache;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.networkOperations.ApiRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeePresenter implements Presenter {
    private FeeSummaryView view;
    /**
     * new Handler() with no arguments binds to the Looper of the constructing thread, so the
     * presenter must be created on a thread that has one, such as the main thread.
     */
    final Handler handler = new Handler();
    // Cycles the pager through its three pages every five seconds
    final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            // Once the view is gone, pending posts are removed and nothing is reposted, which ends
            // the loop.
            if (view == null) handler.removeCallbacks(this);
            else {
                int currentPosition = view.getViewPager().getCurrentItem();
                // Wraps to the start: position 2 becomes -1 so the next item is 0, giving 0→1,
                // 1→2, 2→0.
                if (currentPosition == 2) {
                    currentPosition = -1;
                }
                view.getViewPager().setCurrentItem(currentPosition + 1);
                // Reposting itself means a single initial post keeps the rotation running until
                // the view is null.
                handler.postDelayed(autoScrollTask, 5000);
            }
        }
    };

    public FeePresenter(FeeSummaryView view) {
        this.view = view;
    }

    /**
     * Turns on both the spinner and the loading state, then requests fees by school code, student
     * id and student session. The student comes from StudentCache keyed by the current user's
     * preferences.
     */
    @Override
    public void refresh() {
        if (view == null) {
            return;
        }
        view.getSwipeRefreshLayout().setRefreshing(true);
        view.setLoading(true);

        UserPreferences userInfo = view.getHomeActivity().userInfo;
        AttendanceRecord student = StudentCache.getInstance(userInfo).getCurrentStudent();
        ApiRequest.getFeeList(view.getHomeActivity(), userInfo.getSchoolCode(), student.getStudentId(),
                student.getSessionId(), new ApiRequest.ApiRequestListener() {
                    @Override
                    public void result(boolean success, Object resultObj) {
                        if (view == null) return;
                        // Both loading indicators are cleared before parsing, so they clear even
                        // when the request or the parse fails.
                        view.setLoading(false);
                        view.getSwipeRefreshLayout().setRefreshing(false);
                        if (success) {
                            try {
                                String response = (String) resultObj;
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getBoolean("success")) {
                                    JSONObject resultObject = jsonObject.getJSONObject("result");
                                    // getDouble and getString throw on a missing key. The catch
                                    // below then aborts the rest of the parse, and totals already
                                    // set stay as set.
                                    view.setTotalBalance(resultObject.getDouble("total_balance"));
                                    view.setTotalPaid(resultObject.getDouble("total_paid"));
                                    view.setTotalUnpaid(resultObject.getDouble("total_unpaid"));
                                    view.setSessions(resultObject.getString("sessions"));
                                    // optInt yields 0 when school_payment_status is absent.
                                    view.setSchoolPaymentStatus(resultObject.optInt("school_payment_status"));
                                    view.setSchoolPaymentUrl(resultObject.getString("school_payment_url"));
                                    JSONArray jsonArray = resultObject.getJSONArray("total_fees_str");
                                    // The value defaults to 1 when the key is absent, which keeps
                                    // the balance field in payment rows.
                                    int isBalance = resultObject.optInt("is_balance_column", 1);
                                    // The fee list is replaced only on a successful reply. A reply
                                    // with "success" false keeps the previous items.
                                    view.getFeeItems().clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object1 = jsonArray.getJSONObject(i);
                                        HashMap<String, String> feeMap = new HashMap<>();

                                        feeMap.put("amount", object1.getString("payable_amt"));
                                        feeMap.put("fine", object1.getString("fine_amt"));
                                        feeMap.put("paid", object1.getString("paid_amt"));
                                        feeMap.put("month", object1.getString("payment_for"));
                                        // optInt gives 0 when the key is absent, and the number is
                                        // turned into a string, for example 1500 becomes "1500".
                                        feeMap.put("effective_total", object1.optInt("effective_total") + "");

                                        view.getFeeItems().add(feeMap);
                                    }
                                    // The payment history is cleared and rebuilt only when the key
                                    // is present. Otherwise the earlier payment items remain.
                                    if (resultObject.has("payment_amt")) {
                                        jsonArray = resultObject.getJSONArray("payment_amt");
                                        view.getPaymentItems().clear();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object1 = jsonArray.getJSONObject(i);
                                            HashMap<String, String> paymentHistory = new HashMap<>();
                                            paymentHistory.put("receipt_date", object1.getString("submission_date"));
                                            paymentHistory.put("amount", object1.getString("paid_amt"));
                                            paymentHistory.put("receipt_number", object1.getString("receipt_no"));
                                            // Rows have no "balance" entry unless the flag is 1.
                                            if (isBalance == 1)
                                                paymentHistory.put("balance", object1.getString("current_balance"));
                                            paymentHistory.put("month", object1.getString("payment_for"));
                                            paymentHistory.put("receipt_url", object1.getString("receipt_url"));
                                            view.getPaymentItems().add(paymentHistory);
                                        }
                                    }
                                    // The column flag is set after the lists are notified and
                                    // before setAdapter, so it is in place by the time the adapter
                                    // is set.
                                    view.notifyListsUpdated();
                                    view.setBalanceColumn(isBalance);
                                    view.setAdapter();
                                } else
                                    MessageUtils.showSnackbar(view.getRootView(), jsonObject.getString("message"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On a parse error the lists may be partly filled. The view is
                                // still notified so it matches them.
                                view.notifyListsUpdated();
                                MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
                            }
                        }
                        // The empty state shows only when both lists are empty, and it is
                        // evaluated even after a failed request.
                        view.setNoRecordVisibility(view.getFeeItems().isEmpty() && view.getPaymentItems().isEmpty()
                                ? View.VISIBLE : View.GONE);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Nulls the view so in-flight callbacks return early and the auto-scroll loop stops on its
        // next run.
        this.view = null;
    }
}
