/*
 * Static UI helpers: power-of-two bitmap downsampling, a profile-picture dialog, tinted drawables,
 * version-guarded elevation and background setters, label visibility matched to controls, and
 * three formatters for "yyyy-MM-dd HH:mm:ss" strings. The formatters parse in the device's default
 * time zone. formatTimeAgo and formatTimeDuration share the same ladder of elapsed-time thresholds
 * and return "0 Sec" for empty, unparsable or future input.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UiUtils {

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * Example: a 4000x3000 image for 1000x750 has halves of 2000x1500; 2000/1 and 1500/1 pass,
     * giving 2, then 1000 and 750 still pass, giving 4, then 500 fails, so 4 is returned and the
     * image decodes at about 1000x750.
     */
    private static final int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Builds, shows and returns a dialog sized to three quarters of the screen width. It loads the
     * image at size 500, hides the edit icon and puts userName in the tvUserName view; only the
     * close icon dismisses it.
     */
    public static Dialog showProfileDialog(final Context mContext, String imageUrl, String userName) {
        View view = View.inflate(mContext, R.layout.dialog_change_profile_image, null);
        // Example: a 1080 px wide screen gives a minimum width of 810 px.
        view.setMinimumWidth((int) (((double) mContext.getResources().getDisplayMetrics().widthPixels) * 0.75d));
        final Dialog profileDialog = new Dialog(mContext);
        // Feature 1 is Window.FEATURE_NO_TITLE; it must be requested before setContentView.
        profileDialog.requestWindowFeature(1);
        profileDialog.setContentView(view);
        profileDialog.setCanceledOnTouchOutside(false);
        ImageView myProfileImage =  profileDialog.findViewById(R.id.profilePic);
        ProgressBar progressProfile =  profileDialog.findViewById(R.id.progress);
        TextView saveBtn =  (MyTextView) profileDialog.findViewById(R.id.tvUserName);
        ImageView ivEditImage =  profileDialog.findViewById(R.id.ivEditImage);

        ImageUtils.loadProfileImageSized(myProfileImage,imageUrl,500);

        ivEditImage.setVisibility(View.GONE);

        saveBtn.setText(userName);

        profileDialog.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The close view dims and disables itself so further taps do nothing while the
                // dialog closes.
                v.setAlpha(0.5f);
                v.setClickable(false);
                if (profileDialog != null && profileDialog.isShowing()) {
                    profileDialog.dismiss();
                }
            }
        });
        // A colour of 0 is fully transparent, so only the layout's own background shows.
        profileDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        profileDialog.show();
        return profileDialog;
    }

    /**
     * Two passes over the same resource. The first, with inJustDecodeBounds, only fills outWidth
     * and outHeight; the second decodes pixels at the computed sample size.
     */
    public static final Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static final Drawable getTintedDrawable(@DrawableRes int drawableId, int tintColor, Context context) {
        Drawable vectorDrawableCompat = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId));
        // mutate keeps the tint from spreading to other drawables loaded from the same resource,
        // since they share state otherwise.
        DrawableCompat.setTint(vectorDrawableCompat.mutate(), tintColor);
        return vectorDrawableCompat;
    }

    public static final Drawable getTintedDrawableFromColorRes(Context context, @DrawableRes int drawableId, @ColorRes int tintColor) {
        Drawable vectorDrawableCompat = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId));
        DrawableCompat.setTint(vectorDrawableCompat.mutate(), ContextCompat.getColor(context, tintColor));
        return vectorDrawableCompat;
    }

    /**
     * Relative label for a past timestamp: under 1 min "just now", under 2 min "a minute ago",
     * under 50 min "N minutes ago", under 90 min "an hour ago", under 24 h "N hours ago" and under
     * 48 h "yesterday". Anything older is shown as a "dd MMM, yyyy" date.
     */
    public static String formatTimeAgo(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return "0 Sec";
        }
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime).getTime();
            // A parsed value below 1,000,000,000,000 is taken as seconds and scaled to
            // milliseconds.
            if (time < 1000000000000L) {
                time *= 1000;
            }
            long now = System.currentTimeMillis();
            // Times ahead of the clock and non-positive times fall back to "0 Sec", like empty
            // input.
            if (time > now || time <= 0) {
                return "0 Sec";
            }
            long diff = now - time;
            if (diff < 60000) {
                return "just now";
            }
            if (diff < 120000) {
                return "a minute ago";
            }
            if (diff < 3000000) {
                return (diff / 60000) + " minutes ago";
            }
            if (diff < 5400000) {
                return "an hour ago";
            }
            if (diff < 86400000) {
                // Integer division truncates: 3 h 59 min gives "3 hours ago", and 90 min gives "1
                // hours ago".
                return (diff / 3600000) + " hours ago";
            }
            if (diff < 172800000) {
                return "yesterday";
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.ENGLISH);
            // DateFormat.format accepts a Number and treats it as epoch milliseconds.
            return simpleDateFormat.format(Long.valueOf(time));
        } catch (ParseException e) {
            e.printStackTrace();
            return "0 Sec";
        }
    }

    public static void setElevation(View v, int dp) {
        // Elevation exists only from API 21; on older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            v.setElevation((float) dp);
        }
    }

    /**
     * Shows each word under root (a TextView whose labelFor names a control in the same parent)
     * only while that control is shown, so a control the code hides takes its word with it.
     */
    public static void showWords(View root) {
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // getLabelFor returns NO_ID when no label target is set. The lookup searches the whole
            // group subtree, not just direct children.
            View control = child.getLabelFor() == View.NO_ID ? null : group.findViewById(child.getLabelFor());
            // Copies the exact state, so a GONE control also makes its label GONE and frees its
            // space.
            if (control != null) child.setVisibility(control.getVisibility());
            // Recurses into every child, so labels nested at any depth are handled.
            showWords(child);
        }
    }

    public static final void setViewBackground(View itemView, Drawable backgroundDrawable) {
        // setBackground exists from API 16; older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > 15) {
            itemView.setBackground(backgroundDrawable);
        } else {
            itemView.setBackgroundDrawable(backgroundDrawable);
        }
    }

    /**
     * Clock time only, for example a time part of 14:05:00 gives "02:05 PM". Empty input returns
     * "", but a parse failure returns "0 Sec".
     */
    public static String formatTime(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return "";
        }
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime).getTime();
            return new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(Long.valueOf(time));
        } catch (ParseException e) {
            e.printStackTrace();
            return "0 Sec";
        }
    }

    /**
     * Compact elapsed duration using the same thresholds as formatTimeAgo. Under a minute it shows
     * seconds, for example 45,000 ms gives "45 Sec". Beyond 48 h it shows whole days, so 3.5 days
     * gives "3 Days".
     */
    public static String formatTimeDuration(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return "0 Sec";
        }
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(dateTime).getTime();
            if (time < 1000000000000L) {
                time *= 1000;
            }
            long now = System.currentTimeMillis();
            if (time > now || time <= 0) {
                return "0 Sec";
            }
            long diff = now - time;
            if (diff < 60000) {
                return (diff / 1000) + " Sec";
            } else if (diff < 120000) {
                return "1 Min";
            } else {
                if (diff < 3000000) {
                    // For example, 2,700,000 ms (45 min) gives "45 Mins"; from 50 min until 90 min
                    // the label is "1 Hr".
                    return (diff / 60000) + " Mins";
                } else if (diff < 5400000) {
                    return "1 Hr";
                } else {
                    if (diff < 86400000) {
                        return (diff / 3600000) + " Hrs";
                    }
                    if (diff < 172800000) {
                        return "yesterday";
                    }
                    return (diff / 86400000) + " Days";
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return "0 Sec";
        }
    }
}
