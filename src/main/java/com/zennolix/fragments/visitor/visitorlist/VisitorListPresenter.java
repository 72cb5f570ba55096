/*
 * Fetches visitor records from the server for a VisitorListView, parses the JSON replies into
 * Visitor objects and pushes them into the view's lists and widgets. loadVisitors and
 * loadVisitorPage fill the main visitor list. loadVisitorPage does this in pages of LIMIT rows,
 * keyed by the last row's date. loadVisitorsByOtp and verifyVisitor work inside an open dialog.
 * Every callback first checks that the view is still attached, since detach clears it while
 * requests may be in flight; the OTP and verify callbacks also drop results once their dialog is
 * no longer showing. The loading and pageSize fields carry state between loadVisitorPage calls to
 * stop overlapping and past-the-end requests.
 */
package com.zennolix.fragments.visitor.visitorlist;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.fragments.visitor.OtpVisitorAdapter;
import com.zennolix.models.Visitor;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.networkOperations.ResultCallback;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorListPresenter {

    /**
     * Rows asked for per page; a reply with fewer rows than this is taken as the last page.
     */
    private static final int LIMIT = 15;

    /**
     * Set by the constructor and cleared by detach; each callback compares it with null before
     * touching any widget.
     */
    private VisitorListView view;

    /**
     * True from the start of a loadVisitorPage request until its onFinished callback runs with the
     * view attached, so a second call in between returns at once.
     */
    private boolean loading = false;

    // Size of the last page received; 0 once a page came back shorter than LIMIT.
    private int pageSize = LIMIT;

    public VisitorListPresenter(VisitorListView view) {
        this.view = view;
    }

    /**
     * Reloads the whole visitor list through ApiRequest.getVisitorsList, showing the swipe spinner
     * while the request runs; on a success reply the list is replaced, not appended to.
     */
    public void loadVisitors() {
        if (view == null) {
            return;
        }
        view.getSwipeRefreshLayout().setRefreshing(true);

        UserPreferences userInfo = view.getHomeScreen().userInfo;

        ApiRequest.getVisitorsList(view.getHomeScreen(), userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {
                if (view == null) {
                    return;
                }
                // The spinner is stopped before any parsing, so it also stops on a failed or
                // unparsable reply.
                view.getSwipeRefreshLayout().setRefreshing(false);

                if (success) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        if (jsonObject.getBoolean("success")) {

                            // Cleared only after the server reported success, so an error reply
                            // leaves the old rows in the list.
                            view.getVisitors().clear();

                            JSONArray jsonArray = jsonObject.getJSONArray("result");

                            // A missing key throws JSONException, which ends the loop with the
                            // rows added so far kept; the catch below then refreshes the adapter
                            // so they show.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject visitorJsonObject = jsonArray.getJSONObject(i);
                                Visitor visitor = new Visitor();
                                visitor.name = visitorJsonObject.getString("name");
                                visitor.mobileNo = visitorJsonObject.getString("mobile_no");
                                visitor.address = visitorJsonObject.getString("address");
                                visitor.photo = visitorJsonObject.getString("photo");
                                visitor.documents = visitorJsonObject.getString("documents");
                                visitor.purpose = visitorJsonObject.getString("purpose");
                                visitor.createdDate = visitorJsonObject.getString("created_date");

                                view.getVisitors().add(visitor);
                            }

                            view.notityChangedAdapter();
                        } else {
                            MessageUtils.showMessage(view.getRootView(), jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        view.notityChangedAdapter();
                    }
                }
                // Runs for both success and failure, so the empty-state view follows whatever the
                // list holds after this reply; for example, a failed first load with no rows shows
                // it.
                if (view.getVisitors().size() < 1) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Looks up visitors by an OTP typed in a dialog, fills the view's OTP list and refreshes the
     * given adapter. The add button is greyed out and made unclickable, and the progress bar
     * shown, until onFinished restores them. With no network it only shows a message and leaves
     * the widgets as they are.
     */
    public void loadVisitorsByOtp(final AlertDialog alertDialog, final View addVisitorBtn, final ProgressBar progressBar, String otp, OtpVisitorAdapter adapter) {
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showMessage(view.getHomeScreen(), R.string.internet);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        addVisitorBtn.setClickable(false);
        addVisitorBtn.setAlpha(0.5f);

        UserPreferences userInfo = view.getHomeScreen().userInfo;

        ApiClient apiClient = new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // The dialog may have been closed while the request ran; then its list and widgets
                // are left alone.
                if (view == null || alertDialog == null || !alertDialog.isShowing()) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {

                        view.getOtpVisitors().clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("result");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject visitorJsonObject = jsonArray.getJSONObject(i);
                            Visitor visitor = new Visitor();
                            visitor.name = visitorJsonObject.getString("name");
                            visitor.visitorId = visitorJsonObject.getInt("visitor_id");
                            visitor.mobileNo = visitorJsonObject.getString("mobile_no");
                            // These keys fall back to an empty string when absent, while name,
                            // visitor_id, mobile_no, the times and is_verified throw.
                            visitor.purpose = visitorJsonObject.optString("purpose", "");
                            visitor.photo = visitorJsonObject.optString("image", "");
                            visitorJsonObject.optString("otp", "");
                            visitor.visitingDate = visitorJsonObject.optString("visiting_date", "");
                            // The server sends missing times as the text "null".
                            visitor.inTime = visitorJsonObject.getString("in_time").toLowerCase().replace("null", "");
                            // As for in_time, the whole value is lower-cased first, so NULL
                            // becomes null and then an empty string; a value that merely contains
                            // null loses that part too.
                            visitor.outTime = visitorJsonObject.getString("out_time").toLowerCase().replace("null", "");
                            visitor.isVerified = visitorJsonObject.getInt("is_verified");


                            view.getOtpVisitors().add(visitor);
                        }

                        // The caller's adapter is notified directly; notityChangedAdapter is not
                        // used for this list.
                        adapter.notifyDataSetChanged();
                    } else {
                        MessageUtils.showMessage(view.getHomeScreen(), jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                if (view == null || alertDialog == null || !alertDialog.isShowing()) {
                    return;
                }
                MessageUtils.showMessage(view.getHomeScreen(), R.string.internet_error);
            }

            @Override
            public void onFinished() {
                if (view == null || alertDialog == null || !alertDialog.isShowing()) {
                    return;
                }
                addVisitorBtn.setAlpha(1.0f);
                addVisitorBtn.setClickable(true);
                progressBar.setVisibility(View.GONE);
            }
        });

        // An empty form body is sent; otp, user and role travel in the query string and the school
        // code is passed as a separate argument.
        RequestBody formBody = new FormBody.Builder().build();
        apiClient.sendRequest("visitors/getOtpVisitors?otp=" + otp +
                        "&user_id=" + userInfo.getUserId() + "&role_id=" + userInfo.getRoleId(),
                userInfo.getSchoolCode(), formBody, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Marks the given visitor as verified on the server from within the dialog. While the request
     * runs, the dialog window ignores touches and the verify button is greyed out. A success reply
     * shows the server message and dismisses the dialog. An error reply shows the message and
     * keeps the dialog open.
     */
    public void verifyVisitor(final AlertDialog alertDialog, final View verifyBtn, Visitor visitor, OtpVisitorAdapter adapter) {
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showMessage(view.getHomeScreen(), R.string.internet);
            return;
        }

        // The flag is set only when the dialog has a window; passing FLAG_NOT_TOUCHABLE as both
        // value and mask sets that one flag and leaves the others.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        verifyBtn.setClickable(false);
        verifyBtn.setAlpha(0.5f);

        UserPreferences userInfo = view.getHomeScreen().userInfo;

        ApiClient apiClient = new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                if (view == null || !alertDialog.isShowing()) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        MessageUtils.showMessage(view.getHomeScreen(), jsonObject.getString("message"));
                        alertDialog.dismiss();
                    } else {
                        MessageUtils.showMessage(view.getHomeScreen(), jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                if (view == null || !alertDialog.isShowing()) {
                    return;
                }
                MessageUtils.showMessage(view.getHomeScreen(), R.string.internet_error);
            }

            @Override
            public void onFinished() {
                if (view == null || !alertDialog.isShowing()) {
                    return;
                }
                // Undoes the touch block set before the request; skipped when the dialog is no
                // longer showing.
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                verifyBtn.setAlpha(1.0f);
                verifyBtn.setClickable(true);
            }
        });

        RequestBody formBody = new FormBody.Builder().build();
        apiClient.sendRequest("visitors/verifiedUser?visitor_id=" + visitor.visitorId +
                        "&user_id=" + userInfo.getUserId() + "&role_id=" + userInfo.getRoleId(),
                userInfo.getSchoolCode(), formBody, true, ApiClient.RequestTarget.APP1);
    }


    /**
     * Loads one page of visitors matching the search key, purpose and date range. With append
     * false it shows the swipe spinner and replaces the list. With append true it shows the
     * load-more footer, asks for rows after the last one held, and adds them to the end. Calls
     * made while a page is loading, and appends after the last page, are dropped.
     */
    public void loadVisitorPage(final boolean append, String searchKey, String purpose, String dateRange) {
        if (view == null || loading) {
            return;
        }

        // pageSize starts at LIMIT, so the first append is allowed. With LIMIT 15, a reply of 15
        // rows keeps appends going, while a reply of 9 sets pageSize to 0 and blocks them until a
        // non-append load gets a full page back.
        if (append && pageSize < 1) {
            return;
        }
        loading = true;

        UserPreferences userInfo = view.getHomeScreen().userInfo;

        String lastSyncDate = "";
        if (append) {
            view.setLoadMoreVisibility(View.VISIBLE);
            // An append needs at least one row in the list, since the cursor is read from its last
            // element.
            lastSyncDate = view.getVisitors().get(view.getVisitors().size() - 1).createdDate;
        } else {
            view.getSwipeRefreshLayout().setRefreshing(true);
        }

        ApiClient apiClient = new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                if (view == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {

                        // On a refresh the old rows are dropped and the adapter told at once, but
                        // only after a success reply.
                        if (!append) {
                            view.getVisitors().clear();
                            view.notityChangedAdapter();
                        }

                        JSONObject resultObject = jsonObject.getJSONObject("result");

                        JSONArray jsonArray = resultObject.getJSONArray("lists");

                        // Set from this page's row count before any row is parsed, so a parse
                        // error further down still leaves the end-of-list state recorded.
                        pageSize = jsonArray.length() < LIMIT ? 0 : jsonArray.length();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject visitorJsonObject = jsonArray.getJSONObject(i);
                            Visitor visitor = new Visitor();
                            visitor.visitorId = visitorJsonObject.getInt("visitor_id");
                            visitor.name = visitorJsonObject.getString("name");
                            visitor.mobileNo = visitorJsonObject.getString("mobile_no");
                            visitor.address = visitorJsonObject.getString("address");
                            visitor.photo = visitorJsonObject.getString("photo");
                            visitor.contactPerson = visitorJsonObject.getString("contact_person");
                            visitor.documents = visitorJsonObject.getString("documents");
                            visitor.purpose = visitorJsonObject.getString("purpose");
                            // Key date goes to visitingDate and visiting_date goes to createdDate,
                            // which later serves as the last_sync_date cursor.
                            visitor.visitingDate = visitorJsonObject.optString("date", "");
                            visitor.createdDate = visitorJsonObject.optString("visiting_date", "");
                            visitor.inTime = visitorJsonObject.getString("in_time").toLowerCase().replace("null", "");
                            visitor.outTime = visitorJsonObject.getString("out_time").toLowerCase().replace("null", "");
                            // card_id gets the same lower-casing and null stripping as the times.
                            visitor.cardId = visitorJsonObject.getString("card_id").toLowerCase().replace("null", "");
                            visitor.isVerified = visitorJsonObject.getInt("is_verified");

                            view.getVisitors().add(visitor);
                        }

                        view.notityChangedAdapter();
                    } else {
                        MessageUtils.showMessage(view.getRootView(), jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows parsed before the bad entry stay in the list; this makes them show.
                    view.notityChangedAdapter();
                }
            }

            @Override
            public void onFailure() {
                if (view == null) {
                    return;
                }
                MessageUtils.showMessage(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onFinished() {
                if (view == null) {
                    return;
                }
                // Runs after both success and failure, so clearing loading here lets the next page
                // be requested; spinner and footer are hidden together.
                loading = false;
                view.getSwipeRefreshLayout().setRefreshing(false);
                view.setLoadMoreVisibility(View.GONE);
            }
        });

        RequestBody formBody = new FormBody.Builder().build();
        // Filter values go into the query URL-encoded. A refresh sends an empty
        // last_sync_date.
        apiClient.sendRequest("visitors/visitorList?user_id=" + userInfo.getUserId() +
                        "&role_id=" + userInfo.getRoleId() + "&limit=" + LIMIT + "&search_key=" + Uri.encode(searchKey) + "&purpose=" + Uri.encode(purpose) +
                        "&date_range=" + Uri.encode(dateRange) + "&last_sync_date=" + lastSyncDate,
                userInfo.getSchoolCode(), formBody, true, ApiClient.RequestTarget.APP1);

    }

    /**
     * After this, every pending callback finds view null and returns without touching widgets.
     */
    public void detach() {
        view = null;
    }
}
