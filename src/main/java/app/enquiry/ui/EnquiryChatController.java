/*
 * Drives an enquiry screen: it loads paged enquiry lists into the view's shared list, opens a
 * full-screen dialog of i_talk entries for one enquiry, posts new i_talk text with an optional
 * schedule date, and sends notifications. Each network action first checks connectivity, and the
 * button-driven ones dim and disable their control until the callback restores it. Between calls
 * the controller keeps the loading flag and page count for pagination, plus the currently open
 * i_talk dialog. Every result callback returns early once detach has cleared the view.
 */
package app.enquiry.ui;

import app.prefs.UserPreferences;
import app.util.MessageUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.networkOperations.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnquiryChatController {

    /**
     * Set to null by detach; each network callback checks it before touching any UI.
     */
    private EnquiryChatView view;
    /**
     * True from the moment a list request is sent until its result arrives, so pagination calls
     * made in between are ignored.
     */
    private boolean loading = false;
    /**
     * Holds no_of_pages from the last successful list response. It starts at 0, so pagination does
     * nothing until a full load has reported more than one page.
     */
    private int pageCount = 0;
    /**
     * The i_talk dialog currently shown. A new list result dismisses it and replaces it.
     */
    private Dialog dialog;

    /**
     * Posts the i_talk text typed in the dialog; FilterClickListener forwards the submit click here.
     */
    public interface ItalkHandler {
        void postItalk(MyEditText editText, MyTextView submitView, String enquiryId, MyTextView scheduleView,
                       ArrayList italkList, ArrayAdapter italkAdapter, View v);
    }

    public EnquiryChatController(EnquiryChatView view) {
        this.view = view;
    }

    /**
     * After this, loadEnquiries returns at once, but the other public methods read the view right
     * away and expect it to be attached.
     */
    public void detach() { view = null; }

    /* ─── Italk list ─────────────────────────────────────────────────────── */

    public void showItalkList(ImageView btnView, String enquiryId) {
        // Connectivity is checked before the button is disabled, so an offline tap never leaves
        // the button dimmed.
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showSnackbar(view.getRootView(), R.string.internet);
            return;
        }
        // The button is disabled and dimmed to 40% so repeated taps cannot queue duplicate
        // requests; the result callback restores it.
        btnView.setClickable(false);
        btnView.setAlpha(0.4f);

        ApiRequest.getEnquiryChat(view.getHomeScreen(), view.getHomeScreen().userInfo, enquiryId, new ApiRequest.ApiRequestListener() {
            // This is passed to FilterClickListener for the Submit button, with the dialog's own
            // views, list and adapter as arguments.
            public void submit(MyEditText edtMsg, MyTextView tvSubmit, String enquiryId,
                               MyTextView tvSchedule, ArrayList<Spanned> list,
                               ArrayAdapter<Spanned> adapter, View view1) {
                // Text made only of whitespace fails the trimmed check, so "   " shows the toast
                // instead of posting.
                if (edtMsg.length() > 0 && edtMsg.getText().toString().trim().length() > 0) {
                    postItalk(tvSubmit, enquiryId, edtMsg, tvSchedule, list, adapter);
                } else {
                    MessageUtils.showToast(view.getHomeScreen(), R.string.please_enter_i_talk_text);
                }
            }

            @Override
            public void result(boolean isSuccess, Object result) {
                if (EnquiryChatController.this.view == null) return;
                btnView.setClickable(true);
                btnView.setAlpha(1.0f);
                // Both the pagination progress and the swipe indicator are hidden here, since
                // either one may have started the wait.
                EnquiryChatController.this.view.setProgressVisibility(View.GONE);
                EnquiryChatController.this.view.getSwipeRefreshLayout().setRefreshing(false);
                if (isSuccess) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) result);
                        // isPost defaults to 0 when missing, so the entry row stays hidden unless
                        // the server sends 1.
                        int isPost = jsonObject.optInt("isPost", 0);
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        ArrayList<Spanned> italkList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Newlines are turned into <br> so the HTML rendering keeps line
                            // breaks. API 24 and up uses the compact-mode overload; older versions
                            // use the legacy one.
                            italkList.add(Build.VERSION.SDK_INT >= 24
                                    ? Html.fromHtml(jsonArray.getString(i).replaceAll("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT)
                                    : Html.fromHtml(jsonArray.getString(i).replaceAll("\n", "<br>")));
                        }
                        // The previous dialog is dismissed before the field is reassigned, so it
                        // is not left on screen with no reference.
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        dialog = new Dialog(view.getHomeScreen(), R.style.AppFullScreenDialog);
                        dialog.setContentView(R.layout.dialog_enquiry_italk_list);
                        ListView listview = dialog.findViewById(R.id.mList);
                        MyTextView txtNoLeadsAvailable = dialog.findViewById(R.id.tvNoRecord);
                        MyTextView txtCancel = dialog.findViewById(R.id.tvCancel);
                        // The adapter is backed by italkList, so a successful post can append to
                        // this same list and refresh the visible rows.
                        ArrayAdapter<Spanned> itemsAdapter = new ArrayAdapter<>(view.getHomeScreen(), R.layout.bottomsheet_list_row, italkList);
                        listview.setAdapter(itemsAdapter);
                        if (isPost == 1) {
                            MyEditText edtMsg = dialog.findViewById(R.id.edtMsg);
                            MyTextView tvSchedule = dialog.findViewById(R.id.tvSchedule);
                            MyTextView tvSubmit = dialog.findViewById(R.id.tvSubmit);
                            edtMsg.setVisibility(View.VISIBLE);
                            tvSchedule.setVisibility(View.VISIBLE);
                            tvSubmit.setVisibility(View.VISIBLE);
                            // A tap disables the schedule field for 150 ms, so a quick double tap
                            // cannot open two date pickers.
                            tvSchedule.setOnClickListener(view2 -> {
                                view2.setClickable(false);
                                view2.postDelayed(() -> view2.setClickable(true), 150);
                                showDatePicker(tvSchedule);
                            });
                            tvSubmit.setOnClickListener(new FilterClickListener(this::submit, edtMsg, tvSubmit, enquiryId, tvSchedule, italkList, itemsAdapter));
                        }
                        // With no entries, the server's message is shown in the empty-state text.
                        if (italkList.isEmpty()) {
                            txtNoLeadsAvailable.setVisibility(View.VISIBLE);
                            txtNoLeadsAvailable.setText(jsonObject.getString("message"));
                        }
                        txtCancel.setOnClickListener(view1 -> {
                            view1.setClickable(false);
                            dialog.dismiss();
                        });
                        // Taps outside the dialog do not close it; the Cancel text does.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } catch (JSONException e) {
                        // A malformed response shows a generic error snackbar. When isSuccess is
                        // false, nothing is shown beyond restoring the button.
                        e.printStackTrace();
                        MessageUtils.showSnackbar(EnquiryChatController.this.view.getRootView(), R.string.internet_error);
                    }
                }
                // The main list's empty state is refreshed whatever the outcome of the i_talk
                // request.
                if (EnquiryChatController.this.view.getEnquiries().size() < 1) {
                    EnquiryChatController.this.view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    EnquiryChatController.this.view.setNoRecordVisibility(View.GONE);
                }
            }
        });
    }

    /* ─── Send notification ───────────────────────────────────────────────── */

    public void sendNotification(ImageView btnView, String enquiryId, String status) {
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showSnackbar(view.getRootView(), R.string.internet);
            return;
        }
        btnView.setClickable(false);
        btnView.setAlpha(0.4f);
        // The form body is empty because every parameter is carried in the query string.
        FormBody formBody = new FormBody.Builder().build();
        ApiClient apiClient = new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onFailure() {
                if (EnquiryChatController.this.view == null) return;
                MessageUtils.showSnackbar(view.getRootView(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object result) {
                if (EnquiryChatController.this.view == null) return;
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    // The server's message is shown exactly as returned.
                    MessageUtils.showSnackbar(EnquiryChatController.this.view.getRootView(), jsonObject.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                if (EnquiryChatController.this.view == null) return;
                btnView.setClickable(true);
                btnView.setAlpha(1.0f);
            }
        });
        UserPreferences pref = view.getHomeScreen().userInfo;
        // role 100 takes the school code from the cached selected school
        apiClient.sendRequest("enquiry/sendNotification?user_id=" + pref.getUserId() + "&enquiry_id=" + enquiryId +
                        "&message=" + status + "&session_id=" + pref.getSessionId(),
                pref.getRoleId() == 100 ? SchoolCache.getInstance(pref).getSelectedSchool().schoolCode : pref.getSchoolCode(),
                formBody, true, ApiClient.RequestTarget.APP1);
    }

    /* ─── Date picker ─────────────────────────────────────────────────────── */

    public void showDatePicker(MyTextView tvSchedule) {
        // The layout is inflated with no parent because the AlertDialog hosts it through setView.
        View view1 = LayoutInflater.from(view.getHomeScreen()).inflate(R.layout.dialog_calendarview, null);
        MaterialCalendarView calendarView = view1.findViewById(R.id.calendarView);
        AlertDialog dialog = new AlertDialog.Builder(view.getHomeScreen())
                .setTitle(R.string.select_date)
                .setView(view1)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    // A date is accepted only when it is today or later. With today being the
                    // 15th, the 10th of next month is written and the 20th of last month ignored.
                    if (calendarView.getSelectedDates().size() > 0 &&
                            !calendarView.getSelectedDate().isBefore(CalendarDay.today())) {
                        // The month gets 1 added because the code treats CalendarDay months as
                        // zero-based. For example, month index 2 with day 5 is written as
                        // "-03-05", in yyyy-MM-dd form.
                        CalendarDay calendarDay = calendarView.getSelectedDate();
                        int month = calendarDay.getMonth() + 1;
                        int day = calendarDay.getDay();
                        String monthValue = "";
                        // Months and days below 10 get a leading zero so the string is always two
                        // digits, e.g. 9 becomes "09" and 12 stays "12".
                        if (month > 9) {
                            monthValue += month + "";
                        } else {
                            monthValue += "0" + month;
                        }
                        String dayValue = "";
                        if (day > 9) {
                            dayValue += day + "";
                        } else {
                            dayValue += "0" + day;
                        }
                        tvSchedule.setText(calendarDay.getYear() + "-" + monthValue + "-" + dayValue);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(view.getHomeScreen(), R.color.orange));
            }
        });
        // Single selection means getSelectedDate refers to the one date the user chose.
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        dialog.show();
    }

    /* ─── Post i_talk ─────────────────────────────────────────────────────── */

    public void postItalk(MyTextView tvSubmit, String enquiryId, MyEditText edtMsg,
                          MyTextView tvSchedule, ArrayList<Spanned> arrList,
                          ArrayAdapter adapter) {
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showSnackbar(view.getRootView(), R.string.internet);
            return;
        }
        tvSubmit.setClickable(false);
        tvSubmit.setAlpha(0.4f);
        // Numeric user fields get "" prepended to turn them into strings. schedule_date is sent as
        // an empty string when no date was picked.
        FormBody formBody = new FormBody.Builder()
                .add("user_id", "" + view.getHomeScreen().userInfo.getUserId())
                .add("role_id", "" + view.getHomeScreen().userInfo.getRoleId())
                .add("session_id", "" + view.getHomeScreen().userInfo.getSessionId())
                .add("enquiry_id", enquiryId)
                .add("i_talk_text", edtMsg.getText().toString().trim())
                .add("schedule_date", "" + tvSchedule.getText().toString())
                .build();

        ApiClient apiClient = new ApiClient(view.getHomeScreen(), new ResultCallback() {
            @Override
            public void onFailure() {
                if (EnquiryChatController.this.view == null) return;
                MessageUtils.showToast(view.getHomeScreen(), R.string.internet_error);
            }

            @Override
            public void onSuccess(Object result) {
                if (EnquiryChatController.this.view == null) return;
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    MessageUtils.showToast(EnquiryChatController.this.view.getHomeScreen(), jsonObject.getString("message"));
                    // On success the entry is appended locally with the current device time,
                    // formatted with English month names, instead of refetching the list.
                    if (jsonObject.getBoolean("success")) {
                        String datetime = new SimpleDateFormat("dd-MMM-yy hh:mm a", Locale.ENGLISH).format(System.currentTimeMillis());
                        arrList.add(Build.VERSION.SDK_INT >= 24
                                ? Html.fromHtml(edtMsg.getText().toString().trim() + " ---- <b>Date:</b> " + datetime, Html.FROM_HTML_MODE_COMPACT)
                                : Html.fromHtml(edtMsg.getText().toString().trim() + " ---- <b>Date:</b> " + datetime));
                        adapter.notifyDataSetChanged();
                        // The field is cleared only after the append, because the appended text is
                        // read back from edtMsg.
                        edtMsg.setText("");
                        tvSchedule.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                if (EnquiryChatController.this.view == null) return;
                tvSubmit.setClickable(true);
                tvSubmit.setAlpha(1.0f);
            }
        });
        UserPreferences pref = view.getHomeScreen().userInfo;
        apiClient.sendRequest("enquiry/postItalk",
                pref.getRoleId() == 100 ? SchoolCache.getInstance(pref).getSelectedSchool().schoolCode : pref.getSchoolCode(),
                formBody, false, ApiClient.RequestTarget.APP1);
    }

    /* ─── Enquiry list ────────────────────────────────────────────────────── */

    public void loadEnquiries(boolean isPagination, String searchKey) {
        if (view == null) return; // controller already detached
        if (!NetworkUtils.isNetworkAvailable(view.getHomeScreen())) {
            MessageUtils.showSnackbar(view.getRootView(), R.string.internet);
            return;
        }
        // This stays empty for a full reload. For pagination it holds the createdDate of the last
        // loaded enquiry, which the request uses as its cursor.
        StringBuilder createdBy = new StringBuilder("");
        if (isPagination) {
            // A page is fetched only when the last response reported more than one page and no
            // request is in flight; otherwise the method returns without a request.
            if (pageCount > 1 && !loading) {
                view.setProgressVisibility(View.VISIBLE);
                createdBy.append(view.getEnquiries().get(view.getEnquiries().size() - 1).get("createdDate"));
            } else {
                return;
            }
        } else {
            // A full reload shows the swipe indicator; pagination shows the progress view instead.
            view.getSwipeRefreshLayout().setRefreshing(true);
        }
        loading = true;
        ApiRequest.getEnquiryList(view.getHomeScreen(), view.getHomeScreen().userInfo, createdBy.toString(), searchKey, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean isSuccess, Object result) {
                if (EnquiryChatController.this.view == null) return;
                view.setProgressVisibility(View.GONE);
                view.getSwipeRefreshLayout().setRefreshing(false);
                if (isSuccess) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) result);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            jsonObject = jsonObject.getJSONObject("result");
                            pageCount = jsonObject.getInt("no_of_pages");
                            // The size is taken before any clearing so pagination can report
                            // exactly the new rows. For example, 20 existing rows plus 10 fetched
                            // gives notifyItemRangeInserted(20, 10).
                            int prevSize = view.getEnquiries().size();
                            if (!isPagination) {
                                view.getEnquiries().clear();
                            }
                            JSONArray jsonArray = jsonObject.getJSONArray("results");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObject = jsonArray.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<>();
                                map.put("id", jsonObject.getInt("id") + "");
                                map.put("name", jsonObject.getString("name"));
                                map.put("child_name", jsonObject.getString("child_name"));
                                map.put("mobile_no", jsonObject.getString("mobile_no"));
                                // A literal "null" string from the server is stored as an empty
                                // string, for address, purpose, class_section and enquiry_status
                                // only.
                                map.put("address", jsonObject.getString("address").equalsIgnoreCase("null") ? "" : jsonObject.getString("address"));
                                map.put("purpose", jsonObject.getString("purpose").equalsIgnoreCase("null") ? "" : jsonObject.getString("purpose"));
                                map.put("class_section", jsonObject.getString("class_section").equalsIgnoreCase("null") ? "" : jsonObject.getString("class_section"));
                                map.put("enquiry_status", jsonObject.getString("enquiry_status").equalsIgnoreCase("null") ? "" : jsonObject.getString("enquiry_status"));
                                map.put("date", jsonObject.getString("date"));
                                map.put("schedule_date", jsonObject.getString("schedule_date"));
                                map.put("createdDate", jsonObject.getString("createdDate"));
                                view.getEnquiries().add(map);
                            }
                            if (isPagination) {
                                view.getAdapter().notifyItemRangeInserted(prevSize, view.getEnquiries().size() - prevSize);
                            } else {
                                view.getAdapter().notifyDataSetChanged();
                            }
                        } else {
                            MessageUtils.showSnackbar(view.getRootView(), jsonObject.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The flag is reset after failures and JSON errors as well, so later pagination is
                // not blocked.
                loading = false;
                if (view.getEnquiries().size() < 1) {
                    view.setNoRecordVisibility(View.VISIBLE);
                } else {
                    view.setNoRecordVisibility(View.GONE);
                }
            }
        });
    }
}
