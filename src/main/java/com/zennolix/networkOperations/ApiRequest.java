/*
 * Wraps the school app's server endpoints and its S3 uploads as static calls that report back
 * through small listener interfaces. Each request method builds form fields or a query string from
 * UserPreferences, from the school selected in SchoolCache (role 100) or from the current student
 * in StudentCache (role 5). It then creates an ApiClient with a ResultCallback and calls
 * sendRequest, and the callback turns the outcome into ApiRequestListener.result(success,
 * payload). Several methods parse the JSON reply first and then fill a caller-supplied list, write
 * into a passed model or pass on one extracted field. Posting or editing a homework, diary entry
 * or notification takes two requests: v1/activity/add, then activateHomeworkPost with the returned
 * id. The upload methods start or resume TransferUtility transfers and map transfer states onto
 * their listeners.
 */
package com.zennolix.networkOperations;

import app.prefs.UserPreferences;
import app.storage.SourceType;
import app.util.CloudStorage;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MessageUtils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.common.StudentCache;
import com.zennolix.models.Almanac;
import com.zennolix.models.AttendanceRecord;
import com.zennolix.models.ClassStudent;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.models.ExamSkill;
import com.zennolix.models.FeedbackData;
import com.zennolix.models.IdNamePair;
import com.zennolix.models.Paper;
import com.zennolix.models.StudentKeyValue;
import com.zennolix.models.Vehicle;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and the two listener interfaces, so no state is shared between calls
 * except the singletons reached through UserPreferences, SchoolCache and StudentCache. Every
 * request targets ApiClient.RequestTarget.APP1. Every call here with an empty body passes true as
 * the fourth sendRequest argument, and every call that carries form fields passes false. Methods
 * that cast their Context to Activity must be given an Activity, or the cast throws
 * ClassCastException before any request is made.
 */
@Keep
public class ApiRequest {

    /**
     * Posts a form that the caller has already filled. build() is called here, so fields added to
     * the builder after this call are not sent. The school code is always prefs.getSchoolCode(),
     * even for role 100, unlike most methods below.
     */
    @Keep
    public static void addFeeRemarks(@NonNull Context context, FormBody.Builder body, @NonNull ApiRequestListener listener) {
        // Preferences are read here only for the school code, because the caller supplies every
        // form field.
        UserPreferences prefs = UserPreferences.getInstance(context);
        FormBody formBody = body.build();
        // The callback forwards the raw response with true when ApiClient reports success and
        // gives (false, null) on failure, and onFinished does nothing. Most methods below repeat
        // this exact mapping, so the listener usually gets the unparsed server text.
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("feeCollections/addUserRemarks", prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Sends an empty body and puts the session id in the query string. For role 100 the school
     * code comes from the school chosen in SchoolCache, and for every other role from the user's
     * own preferences. Most methods in this class repeat that choice.
     */
    @Keep
    public static void getContentList(Context context, UserPreferences prefs, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("eclasses/content_lists?session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Fetches the month configuration for the stored session of the user's own school. The reply
     * goes to the listener unparsed.
     */
    @Keep
    public static void getFeeMonths(@NonNull Context context, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        FormBody formBody = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("feeCollections/getConfigMonth?session_id=" + prefs.getSessionId(), prefs.getSchoolCode(), formBody, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Takes the school code and both ids from the caller rather than from preferences, so it can
     * query a student other than the cached one. Both ids are placed in the query string as plain
     * integers.
     */
    @Keep
    public static void getFeeList(@NonNull Context context, @NonNull String schoolCode, @NonNull int studentSessionId, int sessionId, @NonNull ApiRequestListener listener) {
        FormBody formBody = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("user_fee_payment?student_session_id=" + studentSessionId + "&session_id=" + sessionId, schoolCode, formBody, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Asks for a payment link. The query is built from the attendance record's student and session
     * ids, the user id, the summed fee and the chosen months, and the body stays empty.
     */
    @Keep
    public static void getPaymentUrl(@NonNull Context context, @NonNull UserPreferences prefs, @NonNull AttendanceRecord attendanceRecord, Set<HashMap<String, String>> selectedFeeList, @NonNull ApiRequestListener listener) {
        StringBuilder params = new StringBuilder();
        // The AttendanceRecord's getStudentId() value is sent as student_session_id, and its
        // getSessionId() as session_id.
        params.append("student_session_id=" + attendanceRecord.getStudentId() + "&session_id=" + attendanceRecord.getSessionId());
        params.append("&user_id=" + prefs.getUserId());
        int totalFee = 0;
        StringBuilder selectedMonth = new StringBuilder();
        // Sums effective_total over the selected items and joins their month values with commas,
        // in the Set's iteration order. Example: the items {effective_total "500", month "Apr"}
        // and {"700", "May"} give total_amount=1200&select_month=Apr,May. A missing or non-integer
        // effective_total makes parseInt throw NumberFormatException before any request is sent.
        // An empty set gives total_amount=0 and an empty select_month.
        for (HashMap<String, String> feeItem : selectedFeeList) {
            totalFee += Integer.parseInt(feeItem.get("effective_total"));
            // The length check puts a comma only before the second and later months, so the list
            // never starts with a separator.
            selectedMonth.append((selectedMonth.length() == 0) ? feeItem.get("month") : "," + feeItem.get("month"));
        }
        params.append("&total_amount=" + totalFee).append("&select_month=" + selectedMonth.toString());
        // The body is empty because every value travels in the query string built above.
        FormBody formBody = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                // Only a true success flag gives the listener the result string. A false flag,
                // unparseable JSON, a non-String response or a missing key all hand back the raw
                // response with false, so callers can still inspect what came back.
                try {
                    JSONObject json = new JSONObject((String) response);
                    if (json.getBoolean("success")) {
                        listener.result(true, json.getString("result"));
                    } else {
                        listener.result(false, response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.result(false, response);
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("UserFeePayment/getPaymentUrl?" + params.toString(), prefs.getSchoolCode(), formBody, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Requests the paid and unpaid report for one class section. monthParams is concatenated into
     * the query unchanged, so it must already be in the form the endpoint reads.
     */
    @Keep
    public static void getUsersFeeList(@NonNull Context context, @NonNull String schoolCode, @NonNull int sessionId, int classSectionId, String monthParams, @NonNull ApiRequestListener listener) {
        FormBody formBody = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("feeCollections/feePaidUnpaidReport?session_id=" + sessionId + "&class_section_id=" + classSectionId + "&months=" + monthParams, schoolCode, formBody, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Lists feedback for the stored session and passes the reply through unparsed. The school is
     * picked by role as in getContentList.
     */
    @Keep
    public static void getFeedbacks(Context context, UserPreferences prefs, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("student_feedback?session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Sends the lookup as form fields. The ClassStudent's getStatus() value is sent as
     * class_section_id and its getFeeStatus() value as student_session_id. updateExamSkills reads
     * the same two getters, so the two methods must stay in step.
     */
    @Keep
    public static void getExamSkills(Context context, ClassStudent item, UserPreferences prefs, ApiRequestListener listener) {
        // Every value is turned into a string with "" + so that ints can be added to the form.
        FormBody.Builder body = new FormBody.Builder();
        body.add("session_id", "" + prefs.getSessionId());
        body.add("class_section_id", "" + item.getStatus());
        body.add("student_session_id", "" + item.getFeeStatus());
        body.add("user_id", "" + prefs.getUserId());
        body.add("role_id", "" + prefs.getRoleId());
        FormBody formBody = body.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("examMarks/getStudentSkills", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Takes an Activity directly, so no cast is needed here. Identity fields come from preferences
     * and from the ClassStudent, mapped the same way as in getExamSkills.
     */
    @Keep
    public static void updateExamSkills(Activity context, ArrayList<ExamSkill> examSkills, ClassStudent attendanceRecord, ApiRequestListener listener) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        FormBody.Builder params = new FormBody.Builder();
        params.add("role_id", "" + prefs.getRoleId());
        params.add("user_id", "" + prefs.getUserId());
        params.add("session_id", "" + prefs.getSessionId());
        params.add("class_section_id", "" + attendanceRecord.getStatus());
        params.add("student_session_id", "" + attendanceRecord.getFeeStatus());
        // Each skill becomes two indexed fields, skills_info[i][id] and
        // skills_info[i][obtained_grade]. Example: two skills give indices 0 and 1. An empty list
        // sends only the five identity fields.
        for (int i = 0; i < examSkills.size(); i++) {
            ExamSkill examSkill = examSkills.get(i);
            params.add("skills_info[" + i + "][id]", "" + examSkill.id);
            params.add("skills_info[" + i + "][obtained_grade]", "" + examSkill.obtainedGrade);

        }
        FormBody formBody = params.build();
        ApiClient client = new ApiClient(context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("examMarks/addStudentSkills", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Unlike most methods, this one treats the reply as successful when the JSON code field equals
     * 200, not when a success flag is true. Only the result array, serialized back to a string,
     * reaches the listener. The callback is created before the query string is built, and that
     * order is harmless because nothing is sent until sendRequest.
     */
    @Keep
    public static void getClassSections(@NonNull Context context, @NonNull String schoolCode, int module_type, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getInt("code") == 200) {
                        // A result that is not a JSON array throws JSONException and ends in
                        // (false, response).
                        listener.result(true, jsonObject.getJSONArray("result").toString());
                    } else {
                        listener.result(false, response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, response);
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        UserPreferences prefs = UserPreferences.getInstance(context);
        StringBuilder params = new StringBuilder("");
        params.append("user_id=");
        params.append(prefs.getUserId());
        params.append("&role_id=");
        params.append(prefs.getRoleId());
        params.append("&session_id=");
        params.append(prefs.getSessionId());
        // module_type is added only when it is 1. Any other value, including 0, leaves the
        // parameter out entirely.
        if (module_type == 1) {
            params.append("&module_type=");
            params.append(module_type);
        }
        client.sendRequest("ClassSections.json?" + params.toString(), schoolCode, body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Sends the user name as a form field to the school code given by the caller, not the stored
     * one, and installs an error listener that shows its own toasts.
     */
    @Keep
    public static void forgotPassword(@NonNull Context context, String schoolCode, String userName, @NonNull ApiRequestListener listener) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_name", userName);
        FormBody formBody = params.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });

        // Toasts are posted through runOnUiThread, so they appear on the main thread whichever
        // thread reports the error. A host-name lookup failure (UnknownHostException) gets a
        // registration message, and every other error shows the generic internet error string.
        client.setErrorListener(throwable -> {
            ((Activity) context).runOnUiThread(() -> {
                if (throwable instanceof UnknownHostException) {
                    MessageUtils.showToast(context, "School is not registered with EduPortal.Please contact with  School.");
                } else {
                    MessageUtils.showToast(context, R.string.internet_error);
                }
            });
        });

        // The school code is lower-cased, then every "ceo" substring and every underscore is
        // removed. Example: "CEO_ABC" becomes "ceo_abc", then "_abc", then "abc". A null
        // schoolCode throws NullPointerException here, after the callback and the error listener
        // are set up but before anything is sent.
        client.sendRequest("users/forgotPassword", schoolCode.toLowerCase().replace("ceo", "").replace("_", ""), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Sends the user id plus whatever device fields ApiClient.addDeviceParams puts into the
     * builder. That call must come before build(), because fields added to the builder afterwards
     * are not part of the built FormBody.
     */
    @Keep
    public static void checkUpdate(@NonNull Context context, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", "" + prefs.getUserId());
        ApiClient.addDeviceParams(context, params, prefs);
        FormBody formBody = params.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/versions/check_updates", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Posts to the caller's school code, normalised exactly as in forgotPassword, with the user id
     * and the new value as form fields.
     */
    @Keep
    public static void changePassword(@NonNull Context context, String schoolCode, String userName, String userId, @NonNull ApiRequestListener listener) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", userId);
        params.add("password", userName);
        FormBody formBody = params.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("users/change_password", schoolCode.toLowerCase().replace("ceo", "").replace("_", ""), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * The session id comes from the caller, not from preferences, so the server is asked about the
     * target session. Nothing here updates the stored session, and the reply goes to the listener
     * unparsed.
     */
    @Keep
    public static void changeSession(@NonNull Context context, @NonNull UserPreferences prefs, int sessionId, @NonNull ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/login/sessionChange?user_id=" + prefs.getUserId() + "&session_id=" + sessionId, prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * For role 5 the user_id is the current student's getStudentId() from StudentCache, and for
     * every other role it is the logged-in user id. Role, session and this id all travel in the
     * query string.
     */
    @Keep
    public static void getLeaves(Context context, UserPreferences prefs, ApiRequestListener listener) {
        StringBuilder params = new StringBuilder();
        params.append("user_id=" + (prefs.getRoleId() == 5 ? StudentCache.getInstance(prefs).getCurrentStudent().getStudentId() : prefs.getUserId()));
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("attendances/leave_list.json?" + params.toString() + "&role_id=" + prefs.getRoleId() + "&session_id=" + prefs.getSessionId(), prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * The path ends in user_id=, so the builder's content must begin with the id value. The other
     * filters follow as &-joined pairs, and class_section_id is added only when it is positive.
     */
    @Keep
    public static void getChatUsers(Context context, UserPreferences prefs, int type, int roleType, int classSectionId, ApiRequestListener listener) {
        StringBuilder params = new StringBuilder(prefs.getUserId());
        params.append(prefs.getUserId()).append("&role_id=" + prefs.getRoleId());
        params.append("&session_id=" + prefs.getSessionId());
        params.append("&type=" + type);
        params.append("&role_type=" + roleType);
        if (classSectionId > 0) {
            params.append("&class_section_id=" + classSectionId);
        }
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("feedback/feedbackUsers?user_id=" + params.toString(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * The builder holds the leading '?' itself, because the path has none. Example: session 7,
     * type 2 and a date d give ?session_id=7&type=2&date=d. Any type other than 2 adds nothing,
     * and an empty or null date is left out, since TextUtils.isEmpty covers both.
     */
    @Keep
    public static void getAttendanceCount(Context context, UserPreferences prefs, int type, String date, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        StringBuilder params = new StringBuilder();
        params.append("?session_id=");
        params.append(prefs.getSessionId());
        if (type == 2) {
            params.append("&type=2");
        }
        if (!TextUtils.isEmpty(date)) {
            params.append("&date=").append(date);
        }
        client.sendRequest("principal/attendances/attendance_count" + params.toString(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Pages by last_sync_date with a fixed limit of 15. viewType 2 adds type=2, and any other
     * value adds nothing. lastSyncTime is concatenated as is, so null becomes the text null in the
     * query.
     */
    @Keep
    public static void getLeavesForApproval(Context context, int viewType, UserPreferences prefs, String lastSyncTime, ApiRequestListener listener) {
        String params = "?limit=15&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&last_sync_date=" + lastSyncTime + (viewType == 2 ? "&type=2" : "");
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/leaves" + params + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Uses the same paging as getLeavesForApproval, limit 15 from last_sync_date, but has no type
     * filter.
     */
    @Keep
    public static void getEventRequestsForApproval(Context context, UserPreferences prefs, String lastSyncTime, ApiRequestListener listener) {
        String params = "?limit=15&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&last_sync_date=" + lastSyncTime;
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/event_request.json" + params + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Pages expense requests 15 at a time from last_sync_date, in the same way as the event and
     * leave approval lists.
     */
    @Keep
    public static void getExpenseForApproval(Context context, UserPreferences prefs, String lastSyncTime, ApiRequestListener listener) {
        String params = "?limit=15&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&last_sync_date=" + lastSyncTime;
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/expense_request" + params + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Fetches fee data for the stored session. The school is picked by role.
     */
    @Keep
    public static void getSchoolFee(Context context, UserPreferences prefs, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/fees.json" + "?session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Fetches information about the school picked by role. Only the path, with no query
     * parameters, identifies the request.
     */
    @Keep
    public static void getSchoolInfo(Context context, UserPreferences prefs, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("schoolInfo.json", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Pages 30 items at a time, twice the approval lists' limit, filtered by the caller's date
     * range and last sync time.
     */
    @Keep
    public static void getSchoolExpense(Context context, UserPreferences prefs, String dateRange, String lastSyncTime, ApiRequestListener listener) {
        String params = "?date=" + dateRange + "&limit=30&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&last_sync_date=" + lastSyncTime;
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/Expense/listV2.json" + params + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Puts the caller's roleId into the query, and it may differ from the logged-in role. The
     * school code is still chosen by the logged-in role.
     */
    @Keep
    public static void getSchoolAttendance(Context context, UserPreferences prefs, int roleId, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/attendances/listv2.json?role_id=" + roleId + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Builds an income filter that depends on type. For type 1, dateRange is a month id, and "0"
     * means no month filter. For any other type, dateRange is sent as date. A null dateRange with
     * type 1 throws NullPointerException at equals.
     */
    @Keep
    public static void getSchoolIncome(Context context, UserPreferences prefs, int type, String dateRange, ApiRequestListener listener) {
        StringBuilder querey = new StringBuilder();
        // Example: type 1 and "3" give ?type=1&month_id=3&session_id=S; type 1 and "0" give
        // ?type=1&session_id=S; type 2 and r give ?type=2&date=r&session_id=S.
        if (type == 1) {
            querey.append(!dateRange.equals("0") ? "&month_id=" + dateRange : "");
        } else {
            querey.append("&date=").append(dateRange);
        }
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/income/ceo_income.json?type=" + type + querey.toString() + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Reads preferences itself rather than taking them as an argument. For role 5 the user_id is
     * the current student's getClassId(), not getStudentId() as in getLeaves, and other roles send
     * the user id.
     */
    @Keep
    public static void getChannels(@NonNull Context context, @NonNull ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        UserPreferences prefs = UserPreferences.getInstance(context);
        client.sendRequest("eView?user_id=" + (prefs.getRoleId() == 5 ? StudentCache.getInstance(prefs).getCurrentStudent().getClassId() : prefs.getUserId()) + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * dateRange is sent as last_sync_date. classSectionId and resultType are always sent, and
     * MyCreated=1 only when viewMy is true. The school code is always prefs.getSchoolCode(), even
     * for role 100.
     */
    @Keep
    public static void getNewsLatter(Context context, UserPreferences prefs, int resultType, String dateRange, int classSectionId, boolean viewMy, ApiRequestListener listener) {
        StringBuilder params = new StringBuilder();
        params.append("role_id=" + prefs.getRoleId() + "&last_sync_date=" + dateRange + "&limit=15&user_id=" + prefs.getUserId());
        params.append("&class_section_id=" + classSectionId);
        params.append("&activity_type=" + resultType);
        if (viewMy) {
            params.append("&MyCreated=1");
        }
        FormBody body = new FormBody.Builder().build();

        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("news.json?" + params.toString() + "&session_id=" + prefs.getSessionId(), prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * The dateRange argument is sent as class_section_id. Role 5 also adds student_id, taken from
     * the current student's getClassId().
     */
    @Keep
    public static void getStudentsList(Context context, UserPreferences prefs, String dateRange, ApiRequestListener listener) {
        StringBuilder params = new StringBuilder("role_id=" + prefs.getRoleId() + "&class_section_id=" + dateRange);
        params.append("&user_id=" + prefs.getUserId());
        if (prefs.getRoleId() == 5) {
            params.append("&student_id=" + StudentCache.getInstance(prefs).getCurrentStudent().getClassId());
        }
        FormBody body = new FormBody.Builder().build();

        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("users/studentList.json?" + params.toString() + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Role 5 reads syllabus.json and every other role reads syllabus/syllabus.json, with the same
     * query. The int parameter dateRange is sent as class_section_id.
     */
    @Keep
    public static void getSyllabus(Context context, UserPreferences prefs, int dateRange, ApiRequestListener listener) {
        String params = "user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&class_section_id=" + dateRange + "&session_id=" + prefs.getSessionId();
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest((prefs.getRoleId() == 5 ? "syllabus.json?" : "syllabus/syllabus.json?") + params, prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * dimensions must be a ready query fragment with no leading '?' or '&', because it is placed
     * right after the path's '?' and followed by &session_id.
     */
    @Keep
    public static void getTimeTableList(Context context, UserPreferences prefs, String dimensions, ApiRequestListener listener) {

        FormBody body = new FormBody.Builder().build();

        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("time_table/time_table_list?" + dimensions + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Asks for up to 1000 items of activity_type viewType in one request, starting from
     * lastSyncTime, for one class section.
     */
    @Keep
    public static void getHomeworks(Context context, int viewType, UserPreferences prefs, int classSectionId, String lastSyncTime, ApiRequestListener listener) {
        String params = "?activity_type=" + viewType + "&last_sync_date=" + lastSyncTime + "&limit=" + "1000" + "&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&class_section_id=" + classSectionId + "&session_id=" + prefs.getSessionId();
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        // School code and endpoint are chosen together. Role 100 reads v1/activity/ceo_activity on
        // the selected school, and every other role reads v1/activity.json on its own school.
        // getActivity makes the same choice.
        String schoolCode;
        String endPoint;
        if (prefs.getRoleId() == 100) {
            schoolCode = SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode;
            endPoint = "v1/activity/ceo_activity";
        } else {
            schoolCode = prefs.getSchoolCode();
            endPoint = "v1/activity.json";
        }
        client.sendRequest(endPoint + params, schoolCode, body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Fills the caller's list and reports only the outcome. The listener gets (true, "") after all
     * vehicles are appended, or (false, "") on a false flag or a parse error. The list is not
     * cleared first, so a repeated call appends again, and a parse error partway leaves the items
     * already added.
     */
    @Keep
    public static void getVehicles(@NonNull Context context, ArrayList<Vehicle> vehicles, @NonNull ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject result = new JSONObject((String) response);
                    if (result.getBoolean("success")) {
                        JSONArray jsonArray = result.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject vehicleItem = jsonArray.getJSONObject(i);
                            // The server key vechicle_no is read exactly as spelled here. Any
                            // missing key throws, and the call ends in (false, "").
                            Vehicle vehicle = new Vehicle(vehicleItem.getInt("id"), vehicleItem.getString("vechicle_no"), vehicleItem.getString("contact_person"), vehicleItem.getString("contact_no"));
                            vehicles.add(vehicle);
                        }
                        listener.result(true, "");
                    } else {
                        listener.result(false, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.result(false, "");
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        UserPreferences prefs = UserPreferences.getInstance(context);
        client.sendRequest("vechicles/vehicles.json?session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Lists staff for verification documents using the user id and the stored session. The reply
     * goes to the listener unparsed.
     */
    @Keep
    public static void getStaffList(Context context, UserPreferences prefs, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("verification_documents/staff_list?user_id=" + prefs.getUserId() + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Takes both the student session id and the session id from the cached current student instead
     * of preferences, so a student must already be selected in StudentCache. A null current
     * student throws NullPointerException before the request is built.
     */
    public static void getStudentMarks(@NonNull Context context, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        AttendanceRecord student = StudentCache.getInstance(prefs).getCurrentStudent();
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("exam_marks/get_student_marks?student_session_id=" + student.getStudentId() + "&session_id=" + student.getSessionId(), prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * On a true success flag only the result array, as a JSON string, reaches the listener.
     * Otherwise, or on a parse error, the raw response comes back with false.
     */
    @Keep
    public static void getSourceTypes(@NonNull Context context, @NonNull String schoolCode, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        listener.result(true, jsonObject.getJSONArray("result").toString());
                    } else {
                        listener.result(false, response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, response);
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("enquiry/getSourceTypes", schoolCode, body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Works like getSourceTypes, except that result must be a JSON object. An array there throws
     * and ends in (false, response).
     */
    @Keep
    public static void getEnquiryPurposeAndType(@NonNull Context context, @NonNull String schoolCode, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        listener.result(true, jsonObject.getJSONObject("result").toString());
                    } else {
                        listener.result(false, response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, response);
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("enquiry/enquiryData.json", schoolCode, body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * The route id is a path segment ahead of .json. The session id comes from preferences, while
     * the school code comes from the caller.
     */
    @Keep
    public static void getRouteStopages(@NonNull Context context, @NonNull String schoolCode, @NonNull int routeId, @NonNull ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        UserPreferences prefs = UserPreferences.getInstance(context);
        client.sendRequest("routes/get_stopage/" + routeId + ".json?session_id=" + prefs.getSessionId(), schoolCode, body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * The path ends in user_id=, so the builder begins with the bare id: the current student's
     * getClassId() for role 5, or the user id otherwise. Example: user 42, role 3, range r and
     * sync s give
     * enquiry/enquiries?user_id=42&limit=50&role_id=3&date_range=r&last_sync_date=s&class_section_id=&purpose=&session_id=S.
     */
    @Keep
    public static void getEnquiryList(Context context, UserPreferences prefs, String lastSyncDate, String dateRange, ApiRequestListener listener) {
        StringBuilder params = new StringBuilder();
        params.append("" + (prefs.getRoleId() == 5 ? StudentCache.getInstance(prefs).getCurrentStudent().getClassId() : prefs.getUserId()));
        params.append("&limit=50");
        params.append("&role_id=" + prefs.getRoleId());
        params.append("&date_range=" + dateRange);
        params.append("&last_sync_date=" + lastSyncDate);
        // class_section_id and purpose are always sent, with empty values.
        params.append("&class_section_id=");
        params.append("&purpose=");
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("enquiry/enquiries?user_id=" + params.toString() + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Here the builder starts with &user_id=, because enquiry_id is the first query parameter.
     * Role 5 again uses the current student's getClassId().
     */
    @Keep
    public static void getEnquiryChat(Context context, UserPreferences prefs, String enquiryId, ApiRequestListener listener) {
        StringBuilder params = new StringBuilder();
        params.append("&user_id=" + (prefs.getRoleId() == 5 ? StudentCache.getInstance(prefs).getCurrentStudent().getClassId() : prefs.getUserId()));
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("enquiry/iTalkChat?enquiry_id=" + enquiryId + params.toString() + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Fetches the available feedback types for the stored session. The school is picked by role.
     */
    @Keep
    public static void getFeedbackTypes(Context context, UserPreferences prefs, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("feedback_types?session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Sends its filters as form fields rather than in the query string. For role 5 the user_id is
     * the current student's getClassId().
     */
    @Keep
    public static void getVisitorsList(Context context, UserPreferences prefs, ApiRequestListener listener) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("role_id", "" + prefs.getRoleId());
        // Both branches yield a string, because the form builder takes only string values.
        params.add("user_id", prefs.getRoleId() == 5 ? "" + StudentCache.getInstance(prefs).getCurrentStudent().getClassId() : prefs.getUserId() + "");
        params.add("session_id", "" + prefs.getSessionId());
        FormBody formBody = params.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("visitors/getVisitorList.json", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Sends the same user id and device fields as checkUpdate, and the reply goes to the listener
     * unparsed. Nothing here clears the stored preferences.
     */
    @Keep
    public static void logout(Context context, UserPreferences prefs, ApiRequestListener listener) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", "" + prefs.getUserId());
        ApiClient.addDeviceParams(context, params, prefs);
        FormBody formBody = params.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("users/logout", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * The parameter named sessionId becomes time_slot_id and is sent only when it is positive,
     * while the session itself comes from preferences. The id in the path is the current student's
     * getStudentId() for role 5, or the user id otherwise. Example: role 5, student 9, time slot 2
     * and session 7 give attendances/viewV2/9?role_id=5&time_slot_id=2&session_id=7.
     */
    @Keep
    public static void getAttendance(Context context, UserPreferences prefs, int sessionId, ApiRequestListener listener) {
        int studentId = prefs.getRoleId() == 5 ? StudentCache.getInstance(prefs).getCurrentStudent().getStudentId() : prefs.getUserId();
        String params = sessionId > 0 ? "&time_slot_id=" + sessionId : "";
        FormBody body = new FormBody.Builder().build();

        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("attendances/viewV2/" + studentId + "?role_id=" + prefs.getRoleId() + params + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Returns the ApiClient it started. It is the only request method here that returns anything.
     */
    @Keep
    public static ApiClient getActivity(Context context, UserPreferences prefs, int dataType, String lastSyncTime, String dateRange, ApiRequestListener listener) {
        // dataType 0 leaves activity_type out, so every type is fetched. Role 5 adds the current
        // student's getLeaveType() as class_section_id and getClassId() as student_id. A non-empty
        // dateRange adds date_range at the end.
        String params = "?session_id=" + prefs.getSessionId() + (dataType == 0 ? "" : "&activity_type=" + dataType) + "&last_sync_date=" + lastSyncTime + "&limit=15&user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId();
        if (prefs.getRoleId() == 5) {
            AttendanceRecord student = StudentCache.getInstance(prefs).getCurrentStudent();
            params += "&class_section_id=" + student.getLeaveType() + "&student_id=" + student.getClassId();
        }
        if (!TextUtils.isEmpty(dateRange)) {
            params += "&date_range=" + dateRange;
        }
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });

        String schoolCode;
        String endPoint;
        if (prefs.getRoleId() == 100) {
            schoolCode = SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode;
            endPoint = "v1/activity/ceo_activity";
        } else {
            schoolCode = prefs.getSchoolCode();
            endPoint = "v1/activity.json";
        }

        // dataType 6 switches to v1/activity/events for every role but keeps the school code
        // chosen above. Example: role 100 with dataType 6 queries events on the selected school,
        // and role 3 with dataType 2 queries activity.json with activity_type=2.
        client.sendRequest((dataType == 6 ? "v1/activity/events" : endPoint) + params, schoolCode, body, true, ApiClient.RequestTarget.APP1);
        return client;
    }

    /**
     * Takes the session and class section as strings from the caller rather than from preferences,
     * so another session's schedule can be requested.
     */
    @Keep
    public static void getExaminatinSchedule(Context context, UserPreferences prefs, String sessionId, String classSectionId, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        String schoolCode = prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode();
        client.sendRequest("ExamSchedule/examScheduleListV2?role_id=" + prefs.getRoleId() + "&session_id=" + sessionId + "&class_section_id=" + classSectionId, schoolCode, body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Reads the remarks of one student session from the user's own school. Preferences are fetched
     * here only for the school code.
     */
    public static void getFeeRemarksList(Context context, String studentSessionId, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        UserPreferences prefs = UserPreferences.getInstance(context);
        client.sendRequest("feeCollections/getUserRemarks?student_session_id=" + studentSessionId, prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Posts its filters as form fields and, on success, rebuilds the caller's list of recipients
     * for a notice. The listener gets only (true, "") or (false, "").
     */
    @Keep
    public static void getUserListForNotice(Context context, ArrayList<IdNamePair> sectionList, int roleId, UserPreferences prefs, int classSectionId, ApiRequestListener listener) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("user_id", "" + prefs.getUserId());
        body.add("class_section_id", "" + classSectionId);
        // Any roleId other than 4 is sent as 6.
        body.add("role_id", roleId == 4 ? "4" : "6");
        body.add("session_id", "" + prefs.getSessionId());
        FormBody formBody = body.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        // The list is cleared only after a successful reply, so a failed request
                        // keeps the old entries. Index 0 is always an entry with id 0 whose label
                        // depends on roleId, and the server's users follow it.
                        sectionList.clear();
                        sectionList.add(new IdNamePair(0, roleId == 4 ? "Send to all Teachers" : "Send to all students"));
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            // Each user is stored with its user_id and name. A missing key throws,
                            // and the listener gets (false, "") with the list partly filled.
                            IdNamePair sectionModel = new IdNamePair(jsonObject1.getInt("user_id"), jsonObject1.getString("name"));
                            sectionList.add(sectionModel);
                        }
                        listener.result(true, "");
                    } else {
                        listener.result(false, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, "");
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("news/getUserList", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Second step after v1/activity/add. It posts the new activity id to activity_callback_url on
     * the school code passed in as url, using a client built without an Activity. On a true flag
     * the same lastId goes back to the listener as an Integer, and every other outcome gives
     * (false, null).
     */
    private static void activateHomeworkPost(String url, int lastId, ApiRequestListener listener) {

        FormBody.Builder body = new FormBody.Builder();
        body.add("activity_id", "" + lastId);
        FormBody formBody = body.build();
        ApiClient client = new ApiClient(new ResultCallback() {
            @Override
            public void onSuccess(Object response) {

                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        // Callers of sendNotification, editDiary and postHomework receive this id
                        // as their final payload.
                        listener.result(true, lastId);
                    } else {
                        listener.result(false, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        }, true);
        // url is passed where other calls pass a school code.
        client.sendRequest("v1/activity/activity_callback_url", url, formBody, false, ApiClient.RequestTarget.APP1);

    }

    /**
     * Keeps the user being queried (role_id, user_id) separate from the caller (my_role_id,
     * my_user_id). class_section_id is added only when positive, and last_sync_date only when
     * lastSyncTime is non-empty. A null lastSyncTime throws NullPointerException at isEmpty.
     */
    @Keep
    public static void getFeedbackList(Context context, UserPreferences prefs, int userId, int roleId, int classSectionId, String lastSyncTime, ApiRequestListener listener) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("role_id", "" + roleId);
        body.add("user_id", "" + userId);
        body.add("my_role_id", "" + prefs.getRoleId());
        body.add("my_user_id", "" + prefs.getUserId());
        body.add("session_id", "" + prefs.getSessionId());
        if (classSectionId > 0) {
            body.add("class_section_id", "" + classSectionId);
        }
        if (!lastSyncTime.isEmpty()) {
            body.add("last_sync_date", lastSyncTime);
        }
        FormBody formBody = body.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("feedback/feedbackListV2", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * feedbackId, sentToUserId and paperId are each added only when above zero, so 0 means absent.
     * On a true flag, result.feedback_id is written back into the passed feedback object before
     * the listener gets (true, null). Callers therefore read the id from the object, not from the
     * payload.
     */
    public static void saveFeedback(Context context, FeedbackData feedback, int classSectionId, UserPreferences prefs, @NonNull ApiRequestListener listener) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("user_id", "" + prefs.getUserId());
        body.add("comments", "" + feedback.description);
        body.add("session_id", "" + prefs.getSessionId());
        body.add("role_id", "" + prefs.getRoleId());
        body.add("class_section_id", "" + classSectionId);
        if (feedback.feedbackId > 0) {
            body.add("feedback_id", "" + feedback.feedbackId);
        }
        if (feedback.sentToUserId > 0) {
            body.add("sent_to_user_id", "" + feedback.sentToUserId);
        }
        if (feedback.paperId > 0) {
            body.add("paper_id", "" + feedback.paperId);
        }
        DiaryAttachment attachment = feedback.attachment;
        // The attachment's fields go to differently named form keys: remoteUrl as file_path,
        // fileName as name, remoteKey as media_type, mediaType as m_type and caption as ext.
        if (attachment != null) {
            body.add("file_path", attachment.remoteUrl);
            body.add("name", feedback.attachment.fileName);
            body.add("media_type", feedback.attachment.remoteKey);
            body.add("m_type", "" + feedback.attachment.mediaType);
            body.add("ext", feedback.attachment.caption);
        }
        FormBody formBody = body.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        // This write runs before the listener call, so the listener can already
                        // see the new id on the object.
                        feedback.feedbackId = jsonObject.getJSONObject("result").getInt("feedback_id");
                        listener.result(true, null);
                    } else {
                        listener.result(false, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("feedback/saveFeedback", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Appends each template string to the caller's list without clearing it, then reports (true,
     * ""). The templates reach the caller only through the list.
     */
    @Keep
    public static void getSmsTemplates(Context context, ArrayList<String> smsTemplates, UserPreferences prefs, ApiRequestListener listener) {

        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject result = new JSONObject((String) response);
                    if (result.getBoolean("success")) {
                        JSONArray jsonArray = result.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            smsTemplates.add(jsonArray.getString(i));
                        }
                        listener.result(true, "");
                    } else {
                        listener.result(false, "");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, "");
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });

        client.sendRequest("smsTemplate/getSmsTemplate?user_id=" + prefs.getUserId() + "&role_id=" + prefs.getRoleId() + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Appends Paper objects, built from id and name, to the caller's list and shows toasts for
     * empty or failed results.
     */
    @Keep
    public static void getPaperList(Context context, ArrayList<Paper> papers, UserPreferences prefs, int classSectionId, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject paperJson = jsonArray.getJSONObject(i);
                            Paper paper = new Paper();
                            paper.setPaperId(paperJson.getInt("id"));
                            paper.setPaperName(paperJson.getString("name"));
                            papers.add(paper);
                        }
                        // The emptiness check covers the whole list, including entries that were
                        // already there before the call. An empty list shows a not-found toast and
                        // gives false.
                        if (papers.size() > 0) {
                            listener.result(true, "");
                        } else {
                            MessageUtils.showToast(context, "Papers record not found");
                            listener.result(false, "");
                        }
                    } else {
                        // On a false flag the listener is told first, and the server's message is
                        // shown afterwards.
                        listener.result(false, "");
                        MessageUtils.showToast(context, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, "");
                    MessageUtils.showToast(context, R.string.internet_error);
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("ClassSections/classSectionPapers.json?class_section_id=" + classSectionId + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * viewType is sent as the document id in the query string, and the body is empty.
     */
    @Keep
    public static void deleteDocuments(Context context, UserPreferences prefs, String viewType, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("verification_documents/delete_document?id=" + viewType, prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Lists documents for the given userId, which may belong to another user, in the stored
     * session.
     */
    @Keep
    public static void getDocuments(Context context, UserPreferences prefs, String userId, ApiRequestListener listener) {
        FormBody body = new FormBody.Builder().build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("verification_documents?user_id=" + userId + "&session_id=" + prefs.getSessionId(), prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), body, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * Posts the user, role and activity id as form fields. The reply goes to the listener
     * unparsed.
     */
    public static void deleteActivity(Context context, UserPreferences prefs, int activityId, ApiRequestListener listener) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("user_id", "" + prefs.getUserId());
        body.add("role_id", "" + prefs.getRoleId());
        body.add("activity_id", "" + activityId);
        FormBody formBody = body.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("v1/activity/activityDelete", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Maps Almanac fields onto the news form as they stand: getCount() to class_section_id,
     * visibility to notice_for, comment to notice_subject, getHomework() to notice, type to
     * activity_type and getTitle() to local_created. Any exception while building or sending is
     * caught by the outer try and reported as (false, null).
     */
    public static void postNewsLetter(@NonNull Almanac almanac, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        try {

            FormBody.Builder body = new FormBody.Builder();
            body.add("sender_id", "" + prefs.getUserId());
            body.add("session_id", "" + prefs.getSessionId());
            body.add("class_section_id", "" + almanac.getCount());
            body.add("notice_for", "" + almanac.visibility);
            body.add("notice_subject", "" + almanac.comment);
            body.add("notice", "" + almanac.getHomework());
            body.add("activity_type", "" + almanac.type);
            body.add("local_created", almanac.getTitle());
            // Recipient fields are sent only for activity type 1. Other types carry no send_to.
            if (almanac.type == 1) {
                // "[0]" or nothing means every recipient; otherwise a JSON array of user ids
                if (TextUtils.isEmpty(almanac.author) || almanac.author.equalsIgnoreCase("[0]")) {
                    body.add("send_to", "1");
                } else {
                    try {
                        // send_to is set to 2 before parsing. If parsing stops partway it stays 2
                        // with only the ids read so far, and the exception is swallowed. Example:
                        // "[5,8]" gives sent_to_user_ids[0]=5 and sent_to_user_ids[1]=8.
                        body.add("send_to", "2");
                        JSONArray jsonArray = new JSONArray(almanac.author);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            body.add("sent_to_user_ids[" + i + "]", "" + jsonArray.getInt(i));
                        }
                    } catch (Exception e) {

                    }
                }

            }

            // Each attachment becomes six indexed fields. Dots are removed from the caption to
            // form ext, so ".jpg" becomes "jpg", and an empty storage key becomes an empty
            // thumb_name. A null caption throws here and is caught by the outer try.
            for (int i = 0; i < almanac.getImages().size(); i++) {
                DiaryAttachment diaryAttachment = almanac.getImages().get(i);
                body.add("files[" + i + "][media_type]", diaryAttachment.getRemoteKey());
                body.add("files[" + i + "][media_name]", diaryAttachment.getFileName());
                body.add("files[" + i + "][thumb_name]", TextUtils.isEmpty(diaryAttachment.getStorageKey()) ? "" : diaryAttachment.getStorageKey());
                body.add("files[" + i + "][file_name]", diaryAttachment.getRemoteUrl());
                body.add("files[" + i + "][ext]", diaryAttachment.getCaption().replace(".", ""));
                body.add("files[" + i + "][m_type]", "" + diaryAttachment.getMediaType());
            }

            FormBody formBody = body.build();
            // This client is built without an Activity. On success only result.id, an int, goes to
            // the listener, and no activateHomeworkPost step follows, unlike the activity posts.
            ApiClient client = new ApiClient(new ResultCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        if (jsonObject.getBoolean("success")) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                            listener.result(true, jsonObject1.getInt("id"));
                        } else {
                            listener.result(false, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.result(false, null);
                    }
                }

                @Override
                public void onFailure() {
                    listener.result(false, null);
                }

                @Override
                public void onFinished() {

                }
            }, true);
            client.sendRequest("news/addV2", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
        } catch (Exception e) {
            e.printStackTrace();
            listener.result(false, null);
        }

    }

    /**
     * Each key/value pair becomes UserDetail[Fields][i][name] and UserDetail[Fields][i][value].
     * Role and user sit under UserDetail, while session_id is a top-level field.
     */
    @Keep
    public static void updateStudentDetail(Activity context, ArrayList<StudentKeyValue> studentKeyValues, ApiRequestListener listener) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        FormBody.Builder body = new FormBody.Builder();
        body.add("UserDetail[role_id]", "" + prefs.getRoleId());
        body.add("UserDetail[user_id]", "" + prefs.getUserId());
        body.add("session_id", "" + prefs.getSessionId());
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < studentKeyValues.size(); i++) {
            StudentKeyValue studentKeyValue = studentKeyValues.get(i);
            body.add("UserDetail[Fields][" + i + "][name]", studentKeyValue.key);
            body.add("UserDetail[Fields][" + i + "][value]", studentKeyValue.value);
        }
        FormBody formBody = body.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("users/studentUpdate.json", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Takes no listener, and every callback is empty. setIgnoreResponse(true) is set on the client
     * before sendRequest, so it is already in place when the request goes out.
     */
    @Keep
    public static void updateReadStatus(Context context, UserPreferences prefs, int activityId) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("user_id", "" + prefs.getUserId());
        body.add("activity_id", "" + activityId);
        body.add("session_id", "" + prefs.getSessionId());
        FormBody formBody = body.build();
        ApiClient apiClient = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {

            }

            @Override
            public void onFailure() {

            }

            @Override
            public void onFinished() {

            }
        });
        apiClient.setIgnoreResponse(true);
        apiClient.sendRequest("activity/read_status", prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Uploads a local file to the bucket named by the literal, under <school>/Visitors/Images/ or
     * <school>/Users/Images/, keeping the file's own name. Example: school "abc" and a visitor
     * photo p.jpg give abc/Visitors/Images/p.jpg. A later upload of a file with the same name gets
     * the same key.
     */
    @Keep
    public static void uploadToS3(Context context, File file, boolean isVisitorProfile, ApiRequestListener listener) {
        TransferUtility transferUtility = CloudStorage.getTransferUtility(context);
        UserPreferences prefs = UserPreferences.getInstance(context);
        String schoolCode = prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode();
        String folder = "" + schoolCode;
        folder += isVisitorProfile ? "/Visitors/" : "/Users/";
        String fileName = folder + "Images/" + file.getName();
        // The same bucket literal and key must be passed to getResourceUrl, or the reported URL
        // would not point at the uploaded object.
        TransferObserver observer = transferUtility.upload("udteschool", fileName, file);
        // The URL is computed from the bucket and key alone, right after the upload starts, and
        // reaches the listener only when the transfer reaches COMPLETED.
        String url = CloudStorage.getS3Client(context).getResourceUrl("udteschool", fileName);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onError(int i, Exception e) {
                // A null listener is allowed, and errors are then ignored.
                if (listener == null) return;
                listener.result(false, "");
            }

            @Override
            public void onProgressChanged(int i, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onStateChanged(int i, TransferState transferState) {
                Logger.log(i + "TransferState, " + transferState);
                // Waiting, paused and pending-disconnect states pass the transfer id to
                // transferUtility.cancel and are not reported. Only COMPLETED gives (true, url), FAILED
                // or CANCELED give (false, ""), and other states return without a call.
                if (TransferState.WAITING_FOR_NETWORK == transferState || TransferState.PAUSED == transferState || TransferState.PENDING_NETWORK_DISCONNECT == transferState) {
                    transferUtility.cancel(i);
                } else if (listener != null) {
                    boolean results;
                    String addResult;
                    if (TransferState.COMPLETED == transferState) {
                        results = true;
                        addResult = url;
                    } else if (TransferState.FAILED == transferState || TransferState.CANCELED == transferState) {
                        results = false;
                        addResult = "";
                    } else {
                        return;
                    }
                    listener.result(results, addResult);
                }
            }
        });
    }

    /**
     * Reports through UploadingListener: (0, percent) during transfer, (1, 0) on completion and
     * (-1, 0) on error, failure or cancel. It also writes remoteUrl and the transfer id into the
     * attachment, which callers rely on to post the URL and to resume.
     */
    @Keep
    public static void uploadMediaToS3(Context context, DiaryAttachment attachment, String fileType, UploadingListener listener) {
        TransferUtility transferUtility = CloudStorage.getTransferUtility(context);
        UserPreferences prefs = UserPreferences.getInstance(context);
        String keyPrefix = prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode();
        // fileType becomes the folder right after the school code.
        keyPrefix = "" + keyPrefix + "/" + fileType;
        // media type 4 is a file, 2 audio, 3 video; anything else is stored as an image
        if (attachment.getMediaType() == 4) {
            keyPrefix += "/Files/FILE_";
        } else if (attachment.getMediaType() == 2) {
            keyPrefix += "/Audios/AUD_";
        } else if (attachment.getMediaType() == 3) {
            keyPrefix += "/Videos/VID_";
        } else {
            keyPrefix += "/Images/IMG_";
        }
        // The object key is built from the school code, the caller's folder, a media-type folder
        // with its prefix, the user id, the current time in milliseconds and the caption (the
        // extension without its dot). Example: school "abc", fileType "Notes", an image, user 42,
        // time 1234 and caption "jpg" give "abc/Notes/Images/IMG_42_1234.jpg".
        String fileName = keyPrefix + "" + prefs.getUserId() + "_" + System.currentTimeMillis() + "." + attachment.caption;
        TransferObserver observer;
        // A progress value below 1 means no transfer exists yet for this attachment. A new upload
        // is started, the remote URL is computed and stored, and observer.getId() is kept in
        // attachment.progress. Any value of 1 or more is taken as that stored value and handed to
        // transferUtility.resume to get an observer, so the field must only ever hold what this branch
        // wrote.
        if (attachment.getProgress() < 1) {
            observer = transferUtility.upload("udteschool", fileName, new File(attachment.filePath));

            String url = CloudStorage.getS3Client(context).getResourceUrl("udteschool", fileName);
            attachment.remoteUrl = url;
            attachment.progress = observer.getId();
        } else {
            observer = transferUtility.resume(attachment.progress);
        }
        // The listener is attached to whichever observer was obtained, whether it came from a new
        // upload or a resumed one.
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onError(int i, Exception e) {
                if (listener == null) return;
                // Errors use the same -1 code as FAILED and CANCELED states, so the listener
                // cannot tell them apart.
                listener.result(-1, 0);
            }

            @Override
            public void onProgressChanged(int i, long currentBytes, long totalBytes) {
                // Updates with a total below 1 are skipped, so the division never runs with a zero
                // total. Example: 512 of 2048 bytes gives (512 * 100) / 2048 = 25.
                if (totalBytes < 1) return;
                int progress = (int) (((float) currentBytes * 100) / totalBytes);
                listener.result(0, progress);
            }

            @Override
            public void onStateChanged(int i, TransferState transferState) {
                Logger.log(i + "TransferState, " + transferState);
                // Waiting, paused and pending-disconnect states pass the transfer id to
                // transferUtility.cancel and tell the listener nothing. Only COMPLETED (1) and FAILED
                // or CANCELED (-1) reach it; every other state returns silently.
                if (TransferState.WAITING_FOR_NETWORK == transferState || TransferState.PAUSED == transferState || TransferState.PENDING_NETWORK_DISCONNECT == transferState) {
                    transferUtility.cancel(i);
                } else if (listener != null) {
                    int results;

                    if (TransferState.COMPLETED == transferState) {
                        results = 1;
                    } else if (TransferState.FAILED == transferState || TransferState.CANCELED == transferState) {
                        results = -1;
                    } else {
                        return;
                    }
                    listener.result(results, 0);
                }
            }
        });
    }

    /**
     * Posts a notification as an activity to v1/activity/add on the given school code, then hands
     * the returned id to activateHomeworkPost. The listener gets its answer from that second
     * request, so (true, id) arrives only if both requests succeed. Unlike postHomework, it sends
     * no class_section_id and no files.
     */
    public static void sendNotification(@NonNull Almanac almanac, @NonNull UserPreferences prefs, String schoolCode, @NonNull ApiRequestListener listener) {
        try {
            FormBody.Builder body = new FormBody.Builder();
            body.add("sender_id", "" + prefs.getUserId());
            body.add("description", "" + almanac.getHomework());
            body.add("session_id", "" + prefs.getSessionId());
            body.add("local_created", almanac.getTitle());
            body.add("type", "" + almanac.getType());
            FormBody formBody = body.build();
            ApiClient client = new ApiClient(new ResultCallback() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        if (jsonObject.getBoolean("success")) {
                            // result is read as an int. A non-numeric result throws JSONException
                            // and ends in (false, null).
                            int lastId = jsonObject.getInt("result");
                            activateHomeworkPost(schoolCode, lastId, listener);
                        } else {
                            listener.result(false, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.result(false, null);
                    }
                }

                @Override
                public void onFailure() {
                    listener.result(false, null);
                }

                @Override
                public void onFinished() {

                }
            }, true);
            client.sendRequest("v1/activity/add", schoolCode, formBody, false, ApiClient.RequestTarget.APP1);
        } catch (Exception e) {
            e.printStackTrace();
            listener.result(false, null);
        }
    }

    /**
     * Sends an existing activity, identified by almanac.logId as activity_id, to the same
     * v1/activity/add endpoint, then confirms it through activateHomeworkPost. There is no outer
     * try, so an exception while building the form reaches the caller instead of the listener.
     */
    public static void editDiary(@NonNull Almanac almanac, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        String schoolCode = prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode();
        FormBody.Builder body = new FormBody.Builder();
        body.add("activity_id", "" + almanac.logId);
        body.add("sender_id", "" + prefs.getUserId());
        body.add("session_id", "" + prefs.getSessionId());
        body.add("class_section_id", "" + almanac.getCount());
        body.add("description", "" + almanac.getHomework());
        body.add("local_created", almanac.getTitle());
        body.add("type", "" + almanac.getType());
        for (int i = 0; i < almanac.getImages().size(); i++) {
            DiaryAttachment diaryAttachment = almanac.getImages().get(i);
            body.add("files[" + i + "][media_type]", diaryAttachment.getRemoteKey());
            // Attachments whose storage is SourceType.LOCAL are described by their remoteUrl, and
            // any other storage uses filePath. In both branches an empty file name falls back to
            // the text after the last '/', so a/b/c.png gives c.png. An empty caption falls back
            // to FileUtils.getFileExtension of the same path.
            if (diaryAttachment.storage == SourceType.LOCAL) {
                body.add("files[" + i + "][file_name]", diaryAttachment.getRemoteUrl());
                if (TextUtils.isEmpty(diaryAttachment.getFileName())) {
                    body.add("files[" + i + "][media_name]", diaryAttachment.getRemoteUrl().substring(diaryAttachment.getRemoteUrl().lastIndexOf('/') + 1, diaryAttachment.getRemoteUrl().length()));
                } else {
                    body.add("files[" + i + "][media_name]", diaryAttachment.getFileName());
                }
                body.add(!TextUtils.isEmpty(diaryAttachment.getCaption()) ? "files[" + i + "][ext]" : "files[" + i + "][ext]", !TextUtils.isEmpty(diaryAttachment.getCaption()) ? diaryAttachment.getCaption().replace(".", "") : FileUtils.getFileExtension(diaryAttachment.getRemoteUrl()));
            } else {
                body.add("files[" + i + "][file_name]", diaryAttachment.getFilePath());

                if (TextUtils.isEmpty(diaryAttachment.getFileName())) {
                    body.add("files[" + i + "][media_name]", diaryAttachment.getFilePath().substring(diaryAttachment.getFilePath().lastIndexOf('/') + 1, diaryAttachment.getFilePath().length()));
                } else {
                    body.add("files[" + i + "][media_name]", diaryAttachment.getFileName());
                }
                body.add(!TextUtils.isEmpty(diaryAttachment.getCaption()) ? "files[" + i + "][ext]" : "files[" + i + "][ext]", !TextUtils.isEmpty(diaryAttachment.getCaption()) ? diaryAttachment.getCaption().replace(".", "") : FileUtils.getFileExtension(diaryAttachment.getFilePath()));
            }
            // Both branches end with the same thumb_name and m_type fields, with an empty storage
            // key sent as an empty thumb_name.
            body.add("files[" + i + "][thumb_name]", TextUtils.isEmpty(diaryAttachment.getStorageKey()) ? "" : diaryAttachment.getStorageKey());
            body.add("files[" + i + "][m_type]", "" + diaryAttachment.getMediaType());
        }
        FormBody formBody = body.build();
        ApiClient client = new ApiClient(new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject jsonObject = new JSONObject((String) response);
                    if (jsonObject.getBoolean("success")) {
                        int lastId = jsonObject.getInt("result");
                        activateHomeworkPost(schoolCode, lastId, listener);
                    } else {
                        listener.result(false, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.result(false, null);
                }
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        }, true);
        client.sendRequest("v1/activity/add", schoolCode, formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Posts a new entry with its attachments to v1/activity/add and, on a true flag, activates the
     * returned id. The outer try turns exceptions raised while building the form into (false,
     * null).
     */
    public static void postHomework(@NonNull Almanac almanac, @NonNull UserPreferences prefs, @NonNull ApiRequestListener listener) {
        try {
            String schoolCode = prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode();
            FormBody.Builder body = new FormBody.Builder();
            body.add("sender_id", "" + prefs.getUserId());
            body.add("class_section_id", "" + almanac.getCount());
            body.add("session_id", "" + prefs.getSessionId());
            body.add("description", "" + almanac.getHomework());
            body.add("local_created", almanac.getTitle());
            body.add("type", "" + almanac.getType());
            for (int i = 0; i < almanac.getImages().size(); i++) {
                DiaryAttachment diaryAttachment = almanac.getImages().get(i);
                body.add("files[" + i + "][media_type]", diaryAttachment.getRemoteKey());
                // A null file name, or the literal text "null", falls back to the last path
                // segment of remoteUrl, so .../x/notes.pdf gives notes.pdf.
                if (diaryAttachment.getFileName() != null && !diaryAttachment.getFileName().equalsIgnoreCase("null")) {
                    body.add("files[" + i + "][media_name]", diaryAttachment.getFileName());
                } else {
                    body.add("files[" + i + "][media_name]", diaryAttachment.getRemoteUrl().substring(diaryAttachment.getRemoteUrl().lastIndexOf('/') + 1, diaryAttachment.getRemoteUrl().length()));
                }
                body.add("files[" + i + "][thumb_name]", TextUtils.isEmpty(diaryAttachment.getStorageKey()) ? "" : diaryAttachment.getStorageKey());
                body.add("files[" + i + "][file_name]", diaryAttachment.getRemoteUrl());
                // Unlike editDiary, there is no fallback here. A null caption throws and is caught
                // by the outer try.
                body.add("files[" + i + "][ext]", diaryAttachment.getCaption().replace(".", ""));
                body.add("files[" + i + "][m_type]", "" + diaryAttachment.getMediaType());
            }
            FormBody formBody = body.build();
            ApiClient client = new ApiClient(new ResultCallback() {
                @Override
                public void onSuccess(Object response) {

                    try {
                        JSONObject jsonObject = new JSONObject((String) response);
                        if (jsonObject.getBoolean("success")) {
                            int lastId = jsonObject.getInt("result");
                            // The listener is not called yet. Its final result comes from
                            // activateHomeworkPost.
                            activateHomeworkPost(schoolCode, lastId, listener);
                        } else {
                            listener.result(false, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.result(false, null);
                    }
                }

                @Override
                public void onFailure() {
                    listener.result(false, null);
                }

                @Override
                public void onFinished() {

                }
            }, true);
            client.sendRequest("v1/activity/add", schoolCode, formBody, false, ApiClient.RequestTarget.APP1);
        } catch (Exception e) {
            e.printStackTrace();
            listener.result(false, null);
        }
    }

    /**
     * Requests pending homework for the stored session on the school picked by role, with an empty
     * body.
     */
    @Keep
    public static void getPendingHoomeworks(Context context, UserPreferences prefs, String date, ApiRequestListener listener) {
        FormBody.Builder body = new FormBody.Builder();
        FormBody formBody = body.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        String schoolCode = prefs.getRoleId() == 100 ? SchoolCache.getInstance(prefs).getSelectedSchool().schoolCode : prefs.getSchoolCode();
        client.sendRequest("v1/activity/pendingHomeworks?session_id=" + prefs.getSessionId(), schoolCode, formBody, true, ApiClient.RequestTarget.APP1);
    }

    /**
     * imageThumbName is sent as image_url, and role 5 adds the current student's getClassId() as
     * student_id. The school code is always prefs.getSchoolCode().
     */
    @Keep
    public static void updateProfilePic(Context context, UserPreferences prefs, String imageThumbName, ApiRequestListener listener) {
        FormBody.Builder params = new FormBody.Builder();
        params.add("user_id", "" + prefs.getUserId());
        params.add("role_id", "" + prefs.getRoleId());
        if (prefs.getRoleId() == 5) {
            params.add("student_id", "" + StudentCache.getInstance(prefs).getCurrentStudent().getClassId());
        }
        params.add("image_url", imageThumbName);
        FormBody formBody = params.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                listener.result(true, response);
            }

            @Override
            public void onFailure() {
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("users/updateProfilePic", prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Posts a caller-built form to the user's own school. The listener gets the server's success
     * flag together with its message text, so a false flag still carries a message.
     */
    @Keep
    public static void addEnquiry(@NonNull Context context, FormBody.Builder body, @NonNull ApiRequestListener listener) {
        UserPreferences prefs = UserPreferences.getInstance(context);
        FormBody formBody = body.build();
        ApiClient client = new ApiClient((Activity) context, new ResultCallback() {
            @Override
            public void onSuccess(Object res) {
                try {
                    JSONObject response = new JSONObject((String) res);
                    // A parse error or a missing key gives (false, "") and shows the internet
                    // error toast. A transport failure shows the same toast before (false, null).
                    listener.result(response.getBoolean("success"), response.getString("message"));
                } catch (Exception e) {
                    listener.result(false, "");
                    e.printStackTrace();
                    MessageUtils.showToast(context, R.string.internet_error);
                }
            }

            @Override
            public void onFailure() {
                MessageUtils.showToast(context, R.string.internet_error);
                listener.result(false, null);
            }

            @Override
            public void onFinished() {

            }
        });
        client.sendRequest("enquiry/add.json", prefs.getSchoolCode(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    /**
     * The single callback for every request here. The payload depends on the method: the raw
     * response, an extracted JSON string, an empty string when a list was filled, an Integer id,
     * or null. Whenever ApiClient reports failure, it is null.
     */
    @Keep
    public interface ApiRequestListener {

        void result(boolean success, Object response);
    }

    /**
     * Used only by uploadMediaToS3. success is -1, 0 or 1, and progress is a percentage only when
     * success is 0.
     */
    @Keep
    public interface UploadingListener {

        void result(int success, int progress);
    }
}
