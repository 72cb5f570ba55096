package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * At most one indeterminate "Please wait..." dialog per Context. Back or a touch outside it
 * also closes it. Call from the main thread.
 */
public class LoadingDialogHelper {

    /**
     * Weak keys, so a destroyed Activity is not kept alive by its dialog.
     */
    private static final Map<Context, ProgressDialog> dialogs = new WeakHashMap<>();

    /**
     * Shows the dialog for this context unless one is already showing. Does nothing for a null
     * context or a finishing Activity.
     */
    public static void show(Context context) {
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        ProgressDialog dialog = dialogs.get(context);
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialogs.put(context, dialog);
        dialog.show();
    }

    /**
     * Dismisses and forgets this context's dialog, if any. Safe to call when none is showing.
     */
    public static void dismissLoader(Context context) {
        if (context == null) {
            return;
        }
        ProgressDialog dialog = dialogs.remove(context);
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already detached, so there is nothing left to dismiss.
            }
        }
    }
}
