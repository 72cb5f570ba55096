/*
 * Checks the form, posts user_name, password and device fields to v1/login.json under the
 * lowercase school code, and on a success flag stores the result through storeSession before
 * replacing the task with HomeScreen. ForgotPassword is added on first use into the
 * flForgotPassword overlay, filled from the form, and returns a new password through
 * fillCredentials. While a request runs, events are disabled and the loader shows; onFinished
 * hides the loader and turns events back on.
 */
package com.zennolix.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import app.prefs.UserPreferences;
import app.util.ItemRepository;
import app.util.MessageUtils;

import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.password.ForgotPassword;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.SchoolCache;
import com.zennolix.common.StudentCache;
import com.zennolix.common.TimeSlotCache;
import com.zennolix.customViews.MyEditText;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.networkOperations.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Sign-in with school code, user name and password. On success every session key the rest of the
 * app reads from UserPreferences is stored before HomeScreen opens. Hosts ForgotPassword.
 */
public class Login extends BaseActivity {
    private MyEditText schoolCode, username, password;
    private ProgressBar progressBar;
    private View forgotLayout;
    private ForgotPassword forgotPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        schoolCode = findViewById(R.id.etSchoolCode);
        username = findViewById(R.id.etUserName);
        password = findViewById(R.id.etPassword);
        progressBar = findViewById(R.id.loader);
        // The overlay holding ForgotPassword; its visibility decides what back does.
        forgotLayout = findViewById(R.id.flForgotPassword);
        findViewById(R.id.btnLogin).setOnClickListener(this::signIn);
        findViewById(R.id.tvForgotPassword).setOnClickListener(v -> showForgotPassword());
    }

    private void showForgotPassword() {
        // The fragment is made once and committed with commitNow, so it is added synchronously
        // before its setters run.
        if (forgotPassword == null) {
            forgotPassword = new ForgotPassword();
            getSupportFragmentManager().beginTransaction().replace(R.id.flForgotPassword, forgotPassword).commitNow();
        }
        // Each opening copies the form's current school code and user name.
        forgotPassword.setSchoolCode(schoolCode.getText().toString());
        forgotPassword.setUsername(username.getText().toString());
        forgotLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Called by ForgotPassword once the new password is saved: the form is filled with it and the
     * reset screen closes.
     */
    public void fillCredentials(String schoolCode, String username, String password) {
        this.schoolCode.setText(schoolCode);
        this.username.setText(username);
        this.password.setText(password);
        forgotLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // While ForgotPassword is on its OTP step, back does nothing at all; otherwise an open
        // overlay closes, and only with the overlay hidden does back leave the activity.
        if (forgotLayout.getVisibility() == View.VISIBLE && !forgotPassword.isOnOtpStep()) {
            forgotLayout.setVisibility(View.GONE);
        } else if (forgotLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    private void signIn(View button) {
        // All three fields are trimmed, so surrounding spaces in the password are neither sent nor
        // stored.
        String code = schoolCode.getText().toString().trim();
        String user = username.getText().toString().trim();
        String pwd = password.getText().toString().trim();
        // Only the school code and the user name are checked for emptiness here.
        if (code.isEmpty()) {
            MessageUtils.showMessage(this, R.string.please_enter_your_school_code);
            return;
        }
        if (user.isEmpty()) {
            MessageUtils.showMessage(this, R.string.please_enter_username);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            MessageUtils.showMessage(this, R.string.internet);
            return;
        }
        // The school code is not a form field; it goes lowercased as a sendRequest argument.
        FormBody.Builder params = new FormBody.Builder().add("user_name", user).add("password", pwd);
        ApiClient.addDeviceParams(this, params, userInfo);
        disableEvents();
        progressBar.setVisibility(View.VISIBLE);
        new ApiClient(this, new ResultCallback() {
            @Override
            public void onSuccess(Object response) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    // A false flag shows the server's own message and stays on this screen. A
                    // malformed body or a required key missing, including inside storeSession,
                    // lands in the catch and shows a generic error without navigating.
                    if (json.getBoolean("success")) {
                        storeSession(json.getJSONObject("result"), code, user, pwd);
                        startActivity(new Intent(Login.this, HomeScreen.class)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                        finish();
                    } else {
                        MessageUtils.showMessage(Login.this, json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(Login.this, R.string.an_internal_server_issue_found);
                }
            }

            @Override
            public void onFailure() {
                MessageUtils.showMessage(Login.this, R.string.internet_error);
            }

            @Override
            public void onFinished() {
                progressBar.setVisibility(View.GONE);
                enableEvents();
            }
        }).sendRequest("v1/login.json", code.toLowerCase(), params.build(), false, ApiClient.RequestTarget.APP1);
    }

    /**
     * Stores the signed-in user, and the same session keys HomeScreenPresenterImpl.changeSession
     * writes, then drops every cache built from an earlier user.
     */
    private void storeSession(JSONObject result, String code, String user, String pwd) throws JSONException {
        UserPreferences prefs = userInfo;
        // Cleared first so that keys absent from this response do not keep an earlier user's
        // values.
        prefs.clearUserData();
        prefs.setUserId(result.getInt("user_id"));
        prefs.setRoleId(result.getInt("role_id"));
        // Falls back to the trimmed code as typed, not the lowercased one sent.
        prefs.setSchoolCode(result.optString("school_code", code));
        prefs.setName(result.optString("name"));
        prefs.setAvatar(result.optString("avatar"));
        prefs.setUsername(user);
        prefs.setPassword(pwd);
        // user_id, role_id, menus, sessions and session_id are required: getInt and getJSONArray
        // throw when they are missing. The other keys have defaults or are skipped.
        prefs.setMenus(result.getJSONArray("menus").toString());
        prefs.setSessions(result.getJSONArray("sessions").toString());
        prefs.setSessionId(result.getInt("session_id"));
        prefs.setRouteId(result.optInt("route_id", 0));
        prefs.setRouteCode(result.optString("route_code", ""));
        prefs.setDesignation(result.optString("designation", ""));
        prefs.setAttendanceType(result.optInt("attendance_type", 1));
        prefs.setSchoolName(result.optString("school_name"));
        // Index 0 selects the first child or school until the user switches.
        prefs.setSelectedIndex(0);
        if (result.has("lat")) {
            // A "lat" without "lng" throws here. Both are kept as one comma-joined string, such as
            // "28.6,77.2".
            prefs.setSchoolLocation(result.getString("lat") + "," + result.getString("lng"));
        }
        JSONArray list = result.optJSONArray("schools");
        if (list != null) prefs.setSchoolList(list.toString());
        list = result.optJSONArray("student_lists");
        if (list != null) prefs.setStudentList(list.toString());
        list = result.optJSONArray("time_slots");
        // Time slots are always written, as an empty string when absent, whereas schools and
        // students are left unwritten.
        prefs.setTimeSlots(list != null ? list.toString() : "");
        // class_lists wins whenever the key exists; if it exists but isn't an array, nothing is
        // written and specification is not tried.
        list = result.has("class_lists") ? result.optJSONArray("class_lists") : result.optJSONArray("specification");
        if (list != null) prefs.setSpecification(list.toString());
        StudentCache.reset();
        SchoolCache.reset();
        ClassSectionCache.reset();
        TimeSlotCache.reset();
        ItemRepository.reset();
    }
}
