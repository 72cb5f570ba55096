package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Short user messages: a Snackbar when given a View, a Toast when given a Context. Every method
 * may be called from any thread; a null View or Context shows nothing.
 */
public class MessageUtils {

    public static void showMessage(View view, int resId) {
        showSnackbar(view, resId);
    }

    public static void showMessage(View view, String message) {
        showSnackbar(view, message);
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessage(Context context, String message) {
        showToast(context, message);
    }

    /**
     * Shows the string resource for Snackbar.LENGTH_LONG.
     */
    public static void showSnackbar(View view, int resId) {
        if (view == null) {
            return;
        }
        showSnackbar(view, view.getContext().getString(resId));
    }

    /**
     * Shows the text for Snackbar.LENGTH_LONG. A null text shows an empty bar.
     */
    public static void showSnackbar(final View view, final String message) {
        if (view == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Snackbar.make(view, message == null ? "" : message, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the string resource for Toast.LENGTH_SHORT.
     */
    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getString(resId));
    }

    /**
     * Shows the text for Toast.LENGTH_SHORT. A null text shows an empty toast.
     */
    public static void showToast(final Context context, final String message) {
        if (context == null) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message == null ? "" : message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
