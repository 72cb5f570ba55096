/*
 * Runs a two-step password reset inside the Login activity, where a ViewAnimator first shows the
 * school code and username form and then the OTP and new-password form. requestOtp fetches a user
 * id and an OTP from the server and keeps them in fields. The second step compares the typed OTP
 * with that stored value before requestPasswordChange sends the new password for that user id. On
 * success the Login form is filled with the new credentials and the animator slides back. Both
 * request callbacks check destroyed first and disable Login's events while in flight.
 */
package com.zennolix.activities.password;

import app.fragment.BaseFragment;
import app.util.MessageUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zennolix.activities.login.Login;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyEditText;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import org.json.JSONObject;

public class ForgotPassword extends BaseFragment {
    private ViewAnimator animator;
    private MyEditText schoolCode, username, otp, password, confirmPassword;
    private MyTextView backText, messageText;
    /**
     * Set by both onDestroyView and onDestroy, so callbacks that arrive later return at once
     * instead of touching released views.
     */
    private boolean destroyed = false;
    private Login login;
    /**
     * Filled from the OTP reply. The OTP step compares against otpCode and the change request
     * sends userId, so both stay null until a successful requestOtp.
     */
    private String userId, otpCode;
    private ProgressBar progressBar, progressBar1;

    /**
     * Moves forward one child with slide-up animations, and showPreviousStep mirrors it with
     * slide-down ones.
     */
    private void showNextStep() {
        animator.setInAnimation(mContext, R.anim.slide_up_in);
        animator.setOutAnimation(mContext, R.anim.slide_up_out);
        animator.showNext();
    }

    private void showPreviousStep() {
        animator.setInAnimation(mContext, R.anim.slide_down_in);
        animator.setOutAnimation(mContext, R.anim.slide_down_out);
        animator.showPrevious();
    }

    private void requestPasswordChange(View btn) {
        login.disableEvents();
        btn.setClickable(false);
        backText.setVisibility(View.GONE);
        progressBar1.setVisibility(View.VISIBLE);
        ApiRequest.changePassword(mContext, schoolCode.getText().toString(), password.getText().toString().trim(),
                userId, (status, result) -> {
                    // Only a parsed reply returns early. A false status, or any exception while
                    // reading the JSON, falls through to the generic internet error at the end.
                    if (destroyed) return;
                    login.enableEvents();
                    btn.setClickable(true);
                    backText.setVisibility(View.VISIBLE);
                    progressBar1.setVisibility(View.GONE);
                    if (status) {
                        try {
                            JSONObject jsonObject = new JSONObject((String) result);
                            if (jsonObject.getBoolean("success")) {
                                // backText stays unclickable during the 300 ms delay, so the user
                                // cannot slide back a second time before the delayed step runs.
                                // The message shows at once, while the credential fill and
                                // slide-back happen after the delay.
                                backText.setClickable(false);
                                backText.postDelayed(() -> {
                                    login.fillCredentials(schoolCode.getText().toString(), username.getText().toString().trim(),
                                            password.getText().toString().trim());
                                    showPreviousStep();
                                    backText.setClickable(true);
                                }, 300);
                                MessageUtils.showMessage(mContext, jsonObject.getString("message"));
                            } else
                                MessageUtils.showMessage(mContext, jsonObject.getString("message"));
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                });
    }

    private void requestOtp(View btn) {
        login.disableEvents();
        btn.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        ApiRequest.forgotPassword(mContext, schoolCode.getText().toString(), username.getText().toString().trim(), (status, result) -> {
            // A JSON failure, including a missing result, user_id or OTP key, reports the internet
            // error and leaves the form on the first step.
            if (destroyed) return;
            login.enableEvents();
            btn.setClickable(true);
            progressBar.setVisibility(View.GONE);
            if (status) {
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    if (jsonObject.getBoolean("success")) {
                        // The server's message is placed on the OTP step before switching to it.
                        messageText.setText(jsonObject.getString("message"));
                        jsonObject = jsonObject.getJSONObject("result");
                        userId = jsonObject.getString("user_id");
                        otpCode = jsonObject.getString("OTP");
                        showNextStep();
                    } else MessageUtils.showMessage(mContext, jsonObject.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtils.showMessage(mContext, R.string.internet_error);
                }
            }
        });
    }

    /**
     * Treats any child other than rlForgot as the OTP step.
     */
    public boolean isOnOtpStep() {
        return animator.getCurrentView().getId() != R.id.rlForgot;
    }

    /**
     * Like setUsername, this needs onViewCreated to have run, since the fields are assigned there.
     */
    public void setSchoolCode(String cd) {
        schoolCode.setText(cd);
    }

    public void setUsername(String usr) {
        username.setText(usr);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        login = (Login) getActivity();
        animator = view.findViewById(R.id.mViewAnimator);
        schoolCode = view.findViewById(R.id.schoolCode);
        username = view.findViewById(R.id.username);
        otp = view.findViewById(R.id.otp);
        password = view.findViewById(R.id.password);
        confirmPassword = view.findViewById(R.id.confirmPassword);
        backText = view.findViewById(R.id.tvBack);
        messageText = view.findViewById(R.id.tvMsg);
        progressBar = view.findViewById(R.id.loader);
        progressBar1 = view.findViewById(R.id.loader1);
        view.findViewById(R.id.forgot).setOnClickListener(btn -> {
            int messageId;
            // A field of only spaces passes length() but fails the trimmed check. The school code
            // is sent untrimmed, while the username is trimmed.
            if (schoolCode.length() > 0 && schoolCode.getText().toString().trim().length() > 0) {
                if (username.length() > 0 && username.getText().toString().trim().length() > 0) {
                    if (NetworkUtils.isNetworkAvailable(mContext)) {
                        requestOtp(btn);
                        return;
                    } else messageId = R.string.internet;
                } else messageId = R.string.please_enter_username;
            } else messageId = R.string.please_enter_your_school_code;
            MessageUtils.showMessage(mContext, messageId);
        });
        view.findViewById(R.id.changePassword).setOnClickListener(btn -> {
            int messageId;
            if (otp.length() > 0) {
                if (otp.getText().toString().equals(otpCode)) {
                    // The new password needs more than two characters both raw and trimmed. For
                    // example, "  ab " has length 5 but trims to "ab" and fails. Password and
                    // confirmation are compared after trimming, and the trimmed password is what
                    // gets sent.
                    if (password.length() > 2 && password.getText().toString().trim().length() > 2) {
                        if (confirmPassword.length() > 0 && confirmPassword.getText().toString().trim().length() > 0) {
                            if (password.getText().toString().trim().equals(confirmPassword.getText().toString().trim())) {
                                if (NetworkUtils.isNetworkAvailable(mContext)) {
                                    requestPasswordChange(btn);
                                    return;
                                } else messageId = R.string.internet;
                            } else messageId = R.string.new_password_and_confirm_password_dont_match;
                        } else messageId = R.string.please_enter_confirm_password;
                    } else messageId = R.string.please_enter_new_password;
                } else messageId = R.string.your_verfication_does_not_match;
            } else messageId = R.string.please_enter_otp;
            MessageUtils.showMessage(mContext, messageId);
        });
        // Lets the user return from the OTP step to the first form without a request.
        backText.setOnClickListener(btn -> showPreviousStep());
    }
}
