/*
 * Launch screen: it clears notifications, applies any forced logout, stores a device id once, and
 * draws a background bitmap sized to the display. After a fixed delay it routes to HomeScreen for
 * a logged-in user or to Login otherwise, and then finishes. The delayed runnable reads userInfo,
 * so checkForceLogout runs before the routing decision.
 */
package com.zennolix.activities;

import app.almanac.AlmanacDatabase;
import app.prefs.UserPreferences;
import app.util.UiUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.activities.login.Login;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.common.ESchoolApp;

public class SplashScreen extends AppCompatActivity {

    private UserPreferences userInfo;

    /**
     * Left empty so the back button cannot leave the splash before routing happens.
     */
    @Override
    public void onBackPressed() {

    }

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);
        context = this;
        userInfo = UserPreferences.getInstance(this);
        userInfo.checkForceLogout();
        ((ESchoolApp) getApplication()).clearNotifications();
        Resources res = getResources();
        try {
            // A device id is generated only when none is stored; if ANDROID_ID is null, the
            // current time in millis is used instead.
            if (userInfo.getDeviceId().length() < 1) {
                String deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceId == null) {
                    deviceId = System.currentTimeMillis() + "";
                }
                userInfo.setDeviceId(deviceId);
            }

            int currentWidth = res.getDisplayMetrics().widthPixels;
            int currentHeight = res.getDisplayMetrics().heightPixels;
            // The bitmap is decoded sampled to the screen's pixel size, which keeps a large
            // drawable's memory use down.
            UiUtils.setViewBackground(findViewById(R.id.activity_splash_screen), new BitmapDrawable(res, UiUtils.decodeSampledBitmap(res, R.drawable.splash_bg, currentWidth, currentHeight)));

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Routing runs 2500 ms after onCreate. Both user id and role id must be positive to count
        // as logged in, and role id 4 also resets pending almanac entries. finish removes the
        // splash from the back stack, and the Login path animates the logo as a shared element
        // named by app_name.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (userInfo.getUserId() > 0 && userInfo.getRoleId() > 0) {
                    if (userInfo.getRoleId() == 4) {
                        AlmanacDatabase.getInstance(context).resetPendingAlmanac();
                    }
                    startActivity(new Intent(context, HomeScreen.class));
                } else {
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(SplashScreen.this,
                                    findViewById(R.id.logo),
                                    getString(R.string.app_name));
                    ContextCompat.startActivity(context, new Intent(context, Login.class), options.toBundle());
                }
                finish();
            }
        }, 2500);
    }


}
