/*
 * Static entry points that forward their arguments unchanged to BitmapScaler or BitmapWriter and
 * return that result.
 */
package app.imageio;

import app.decode.BitmapWriter;
import app.scale.BitmapScaler;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

/**
 * Static helpers for loading, scaling and saving bitmaps.
 */
public class ImageUtils {

    /**
     * Passes a null mode, so the scaler fills the width of a landscape image (width >= height) and
     * the height of a portrait one; it returns null when the file cannot be decoded.
     */
    public static Bitmap loadScaledBitmap(File imageFile, int maxWidth, int maxHeight) {
        return BitmapScaler.loadScaledBitmap(imageFile, maxWidth, maxHeight, null);
    }

    public static boolean saveBitmap(Bitmap bitmap, File file, int compressionQuality) {
        return BitmapWriter.saveBitmap(bitmap, file, compressionQuality);
    }

    public static boolean saveBitmap(Bitmap bitmap, File imageFile, Context c) {
        return BitmapWriter.saveBitmap(bitmap, imageFile, c);
    }

    public static boolean saveBitmap(Bitmap bitmap, File imageFile, boolean isFaceBitmap) {
        return BitmapWriter.saveBitmap(bitmap, imageFile, isFaceBitmap);
    }
}
