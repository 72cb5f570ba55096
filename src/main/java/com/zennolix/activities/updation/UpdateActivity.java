/*
 * Shows a notice whose title and message come from intent extras, with the error_code extra
 * choosing the buttons: 111 reveals cancel, 100 hides done, 101 turns done into logout. Otherwise
 * done opens the app's store listing; on 101 it logs out, clears stored user data and both caches,
 * then restarts at Login. Back presses are ignored, so the screen stays until one of its buttons
 * acts.
 */
package com.zennolix.activities.updation;

import app.util.MessageUtils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zennolix.activities.BaseActivity;
import com.zennolix.activities.login.Login;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ClassSectionCache;
import com.zennolix.common.StudentCache;
import com.zennolix.customViews.MyTextView;
import com.zennolix.networkOperations.ApiRequest;

public class UpdateActivity extends BaseActivity {
    /**
     * 0 when the extra is missing, which matches no branch and keeps the layout's default buttons.
     */
    int errorCode;

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);

        final Intent intent = getIntent();

        errorCode = intent.getIntExtra("error_code", 0);

        final TextView done = (MyTextView) findViewById(R.id.tvDone);
        final TextView cancel = (MyTextView) findViewById(R.id.tvCancel);
        final TextView title = (MyTextView) findViewById(R.id.tvTitle);

        final TextView msgView = (MyTextView) findViewById(R.id.tvMessage);

        title.setText(intent.getStringExtra("title"));
        msgView.setText(intent.getStringExtra("message"));

        if (errorCode == 111) {
            cancel.setVisibility(View.VISIBLE);
        } else if (errorCode == 100) {
            done.setVisibility(View.GONE);
        } else if (errorCode == 101)
            done.setText(R.string.logout);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks are blocked for 200 ms from the tap to absorb double taps; the re-enable
                // is scheduled right away, not after the logout or store launch finishes.
                v.setClickable(false);

                if (errorCode == 101)
                    ApiRequest.logout(mContext, userInfo, new ApiRequest.ApiRequestListener() {
                        @Override
                        public void result(boolean isSuccess, Object response) {
                            // isSuccess is not checked, so local data is cleared even when the
                            // server logout fails.
                            UpdateActivity.this.userInfo.clearUserData();

                            StudentCache.reset();
                            ClassSectionCache.reset();

                            // NEW_TASK with CLEAR_TASK leaves Login as the only activity in a
                            // fresh task.
                            startActivity(new Intent(mContext, Login.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        }
                    });
                else {
                    openPlayStore();
                }

                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 200);
            }
        });
    }

    private void openPlayStore() {
        // Builds a market: URI for this package; when no app handles it, the catch shows a message
        // instead.
        final Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        final Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            MessageUtils.showMessage(this, " unable to find market app");
        }
    }
}
