/*
 * Helpers for bitmaps and drawables: rotateImage turns a decoded photo upright from the EXIF
 * orientation stored in its file, the tint methods color a drawable resource, and the profile
 * loaders show a circle-cropped remote image through Glide or a default icon. rotateImage reads
 * the orientation through readOrientation, so callers pass both the file path and the bitmap
 * already decoded from it.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zennolix.cmmpsDujana.R;

import java.io.IOException;

public class ImageUtils {

    /**
     * Falls back to ORIENTATION_NORMAL when the file cannot be read, so rotateImage then returns
     * the bitmap unchanged.
     */
    private static int readOrientation(String sourceImagePath) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            orientation = new ExifInterface(sourceImagePath)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }

    public static Bitmap rotateImage(String sourceImagePath, Bitmap sourceImage) {
        //check if this image needs rotating
        int orientation = readOrientation(sourceImagePath);
        // Nothing to do for a normal orientation; undefined or unknown values reach the default
        // branch and are returned as they are too.
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            return sourceImage;
        }

        //rotate image if needed and if possible
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                // A -90 degree turn is the same as 270.
                matrix.setRotate(-90);
                break;

            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A vertical flip is built as a 180 degree turn followed by a horizontal mirror;
                // transpose and transverse use the same rotate-then-mirror pattern with 90 and
                // -90.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;

            default:
                return sourceImage;
        }

        try {
            // Filtering smooths pixels during the transform. On success the source is recycled, so
            // callers must use only the returned bitmap; if memory runs out the source comes back
            // unrotated and still usable.
            Bitmap rotatedImage = Bitmap.createBitmap(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), matrix, true);
            sourceImage.recycle();
            return rotatedImage;
        } catch (OutOfMemoryError excep) {
            excep.printStackTrace();
            return sourceImage;
        }
    }

    public static Drawable tintDrawable(@NonNull Context context, @NonNull int ResurceId, @ColorRes int colorId) {
        // mutate gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, ResurceId).mutate());
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(context, colorId));
        return wrapDrawable;
    }

    /**
     * Same tinting as tintDrawable, set as the view's background.
     */
    public static void setTintedBackground(@NonNull View view, @NonNull int resourceId, @ColorRes int colorId) {
        Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(view.getContext(), resourceId).mutate());
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(view.getContext(), colorId));
        view.setBackground(wrapDrawable);
    }


    /* Displays a profile image, or the default icon when the url is not http. */
    public static void loadProfileImage(@NonNull ImageView imageView, String imageUrl) {
        if (imageUrl != null && !imageUrl.isEmpty() && imageUrl.startsWith("http")) {
            // getWidth is 0 before the view has been laid out, so 400 pixels is used instead; the
            // image is loaded at that square size.
            int measuredWidth = imageView.getWidth();
            if (measuredWidth == 0) {
                measuredWidth = 400;
            }
            // The application context keeps the request apart from the activity's lifecycle; the
            // icon shows while loading and again if the load fails.
            com.bumptech.glide.Glide.with(imageView.getContext().getApplicationContext())
                    .load(imageUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().circleCrop().error(R.drawable.profile_pic_icon).placeholder(R.drawable.profile_pic_icon)
                            .override(measuredWidth, measuredWidth))
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.profile_pic_icon);
        }
    }

    /**
     * Like loadProfileImage, but with a square size given by the caller instead of the view's
     * width.
     */
    public static void loadProfileImageSized(@NonNull ImageView imageView, String imageUrl, int measuredWidth) {
        if (imageUrl != null && !imageUrl.isEmpty() && imageUrl.startsWith("http")) {
            com.bumptech.glide.Glide.with(imageView.getContext().getApplicationContext())
                    .load(imageUrl)
                    .apply(new com.bumptech.glide.request.RequestOptions().circleCrop().error(R.drawable.profile_pic_icon).placeholder(R.drawable.profile_pic_icon)
                            .override(measuredWidth, measuredWidth))
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.profile_pic_icon);
        }
    }
}
