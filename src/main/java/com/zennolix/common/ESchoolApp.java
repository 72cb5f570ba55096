/*
 * Sets up process-wide state when the application starts: it installs multidex, takes ApiClient's
 * base URL from resources, enables vector drawables from resources, creates the single
 * ProgressNotifier exposed by getModel, and empties the temp storage directory. Static helpers
 * report the installed version name and code, and whether this package's process is in the
 * foreground.
 */
package com.zennolix.common;

import app.storage.StoragePaths;
import app.util.FileUtils;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.models.ProgressNotifier;
import com.zennolix.networkOperations.ApiClient;

import java.io.File;
import java.util.List;

public class ESchoolApp extends MultiDexApplication {
    private ProgressNotifier model;

    /**
     * If the package lookup fails, falls back to a fixed version string. The result is trimmed
     * either way.
     */
    public static String getAppVersionName(Context context) {
        String appVer = "";
        PackageManager manager = context.getPackageManager();
        String pkgName = context.getPackageName();
        try {
            appVer = manager.getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVer = "1.1.2";

        }
        return appVer.trim();
    }

    /**
     * Reads the integer versionCode field and falls back to a fixed number if the package lookup
     * fails.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0;

        PackageManager manager = context.getApplicationContext().getPackageManager();
        String pkgName = context.getApplicationContext().getPackageName();
        try {
            versionCode = manager.getPackageInfo(pkgName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = 64;
        }

        return versionCode;
    }

    /**
     * Scans running processes for one named like this package with foreground importance.
     * getRunningAppProcesses can return null, and the caught NullPointerException turns that into
     * false.
     */
    public static boolean isAppInForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && tasks.get(i).processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        return false;
    }

    public void clearNotifications(){
        NotificationManager manager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public ProgressNotifier getModel() {
        return model;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set at startup so ApiClient has a base URL before any request is built.
        ApiClient.baseUrl = getString(R.string.base_url);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        model = new ProgressNotifier();
        // Removes temp files left by earlier runs on each process start.
        FileUtils.clearDirectory(new File(StoragePaths.tempDir));
    }
}
