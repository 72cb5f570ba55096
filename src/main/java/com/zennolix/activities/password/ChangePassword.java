/*
 * Lets a logged-in user replace their password: the button handler checks the typed fields against
 * each other and against the password kept in userInfo, and submitPasswordChange posts the new
 * password only when every check passes. The route and the school code sent depend on the user's
 * role. A successful reply updates the stored password and leaves the screen. onCreate builds the
 * views in setGUI before setupToolbar uses the toolbar.
 */
package com.zennolix.activities.password;

import app.util.MessageUtils;
import app.util.UiUtils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zennolix.activities.BaseActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.SchoolCache;
import com.zennolix.customViews.MyEditText;
import com.zennolix.networkOperations.ApiClient;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.networkOperations.ResultCallback;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends BaseActivity {
    private Toolbar toolbar;
    private MyEditText currentPassword, newPassword, confirmPassword;
    private ProgressBar progressBar;

    /**
     * Blocks input and shows the loader before sending, and onFinished in the callback undoes
     * both. The form holds only the user id and the new password, so the current password is
     * compared locally in setGUI and is not sent.
     */
    private void submitPasswordChange() {
        disableEvents();
        progressBar.setVisibility(View.VISIBLE);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("user_id", userInfo.getUserId() + "");
        builder.add("password", newPassword.getText().toString());
        FormBody formBody = builder.build();
        ApiClient apiClient = new ApiClient(ChangePassword.this, new ResultCallback() {
            @Override
            public void onFailure() {
                MessageUtils.showMessage(mContext, R.string.internet_error);
            }

            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    if (jsonObject.getBoolean("success")) {
                        // Keeping the new password in userInfo makes a later current-password
                        // check on this screen compare against it.
                        userInfo.setPassword(newPassword.getText().toString());
                        MessageUtils.showMessage(mContext, jsonObject.getString("message"));
                        onBackPressed();
                    } else {
                        MessageUtils.showMessage(mContext, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON, or that lacks success or message, shows the
                    // parser's exception text.
                    MessageUtils.showMessage(mContext, e.getMessage());
                }
            }

            @Override
            public void onFinished() {
                enableEvents();
                progressBar.setVisibility(View.GONE);
            }
        });

        StringBuilder url = new StringBuilder();
        StringBuilder xSchool = new StringBuilder();
        String host;
        // user type 100 goes through the v1 route
        if (userInfo.getRoleId() == 100) {
            url.append("v1/login/changePassword.json");
            // Role 100 takes the school currently selected in SchoolCache, while other roles use
            // their own school code.
            host = SchoolCache.getInstance(userInfo).getSelectedSchool().schoolCode;
        } else {
            url.append("users/change_password");
            host = userInfo.getSchoolCode();
        }

        xSchool.append(host);
        // The school code goes separately from the path. For example, role 100 with selected
        // school "ABC" posts to v1/login/changePassword.json with "ABC" as the second argument.
        apiClient.sendRequest(url.toString(), xSchool.toString(), formBody, false, ApiClient.RequestTarget.APP1);
    }

    private void setGUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        currentPassword = (MyEditText) findViewById(R.id.tvCurrentPWD);
        newPassword = (MyEditText) findViewById(R.id.tvNewPWD);
        confirmPassword = (MyEditText) findViewById(R.id.tvConfirmPWD);
        progressBar = (ProgressBar) findViewById(R.id.loader);
        Resources resources = getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        int height = resources.getDisplayMetrics().heightPixels;
        Bitmap bitmap = UiUtils.decodeSampledBitmap(resources, R.drawable.splash_bg, width, height);
        Drawable drawableBg = new BitmapDrawable(resources, bitmap);
        UiUtils.setViewBackground(findViewById(R.id.root), drawableBg);
        findViewById(R.id.tvChangePassword).setOnClickListener(v -> {
            // Checks run in a fixed order, and the first failure picks the one message shown:
            // empty current password, wrong current password, new password under three characters,
            // empty confirmation, mismatch, then no network. For example, a new password "ab"
            // fails at the length check even when the confirmation matches.
            int messageId;
            if (currentPassword.length() > 0) {
                if (currentPassword.getText().toString().equals(userInfo.getPassword())) {
                    if (newPassword.length() > 0 && newPassword.length() > 2) {
                        if (confirmPassword.length() > 0) {
                            if (newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                                if (NetworkUtils.isNetworkAvailable(mContext)) {
                                    submitPasswordChange();
                                    return;
                                }
                                messageId = R.string.internet;
                            } else messageId = R.string.new_password_and_confirm_password_dont_match;
                        } else messageId = R.string.please_enter_confirm_password;
                    } else messageId = R.string.please_enter_new_password;
                } else messageId = R.string.current_password_doesnt_match;
            } else messageId = R.string.please_enter_current_password;
            MessageUtils.showMessage(mContext, messageId);
        });
    }

    public void setupToolbar() {
        // setElevation exists only from Lollipop on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(sizes.scalePixels(20));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // setGUI assigns toolbar, so it must run before setupToolbar, or the toolbar would still
        // be null.
        setGUI();
        setupToolbar();
    }
}
