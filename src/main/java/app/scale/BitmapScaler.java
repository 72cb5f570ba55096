package app.scale;

import app.decode.BitmapDecoder;
import app.decode.Orientation;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Aspect-ratio-aware bitmap scaling.
 *
 * Without an explicit mode the bitmap's orientation decides:
 *   landscape bitmap -> FIT_TO_WIDTH (fill the width)
 *   portrait  bitmap -> FIT_TO_HEIGHT (fill the height)
 */
public class BitmapScaler {

    /**
     * Scale height up/down to maintain aspect ratio, given a target width.
     */
    private static int scaledHeightForWidth(int widthToCheck, int heightToCheck, int desWidth) {
        double height = (1.0 * heightToCheck) / (widthToCheck / (desWidth * 1.0));
        return (int) Math.ceil(height);
    }

    /**
     * Scale width up/down to maintain aspect ratio, given a target height.
     */
    private static int scaledWidthForHeight(int widthToCheck, int heightToCheck, int desHeight) {
        double width = (1.0 * widthToCheck) / (heightToCheck / (desHeight * 1.0));
        return (int) Math.ceil(width);
    }

    /**
     * Derive a scale mode from the bitmap's own orientation.
     *
     * @param width  bitmap width in pixels
     * @param height bitmap height in pixels
     * @return FIT_TO_WIDTH for landscape bitmaps, FIT_TO_HEIGHT for portrait
     */
    private static ScaleMode scaleModeFor(int width, int height) {
        return Orientation.fromDimensions(width, height) == Orientation.LANDSCAPE
                ? ScaleMode.FIT_TO_WIDTH
                : ScaleMode.FIT_TO_HEIGHT;
    }

    /**
     * Scale a bitmap towards {@code newWidth x newHeight}, keeping the aspect ratio unless FIT_EXACT is used.
     *
     * @param bitmap  source bitmap
     * @param newWidth  target width
     * @param newHeight target height
     * @param mode    explicit scale mode, or null/AUTOMATIC to derive from orientation.
     *                Use FIT_EXACT to stretch to exactly newWidth x newHeight.
     * @return scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight, ScaleMode mode) {
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int finalWidth  = newWidth;
        int finalHeight = newHeight;

        // Resolve AUTOMATIC -> concrete mode using orientation
        if (mode == null || mode == ScaleMode.AUTOMATIC) {
            mode = scaleModeFor(width, height);
        }

        if (mode == ScaleMode.FIT_TO_WIDTH) {
            // Fill the width; compute proportional height
            finalHeight = scaledHeightForWidth(width, height, newWidth);
        } else if (mode == ScaleMode.FIT_TO_HEIGHT) {
            // Fill the height; compute proportional width
            finalWidth = scaledWidthForHeight(width, height, newHeight);
        }
        // FIT_EXACT: use supplied dimensions directly (no change to finalWidth/finalHeight)

        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
    }

    /**
     * Decode, scale and return a bitmap from a file in one call.
     *
     * @param imageFile source image file
     * @param maxWidth  target output width
     * @param maxHeight target output height
     * @param mode      scale mode (null / AUTOMATIC -> orientation-driven)
     * @return scaled bitmap, or null if the file cannot be decoded
     */
    public static Bitmap loadScaledBitmap(File imageFile, int maxWidth, int maxHeight, ScaleMode mode) {
        Bitmap bm = BitmapDecoder.decodeSampledBitmap(imageFile, maxWidth, maxHeight);
        if (bm == null) return null;
        return scaleBitmap(bm, maxWidth, maxHeight, mode);
    }
}
