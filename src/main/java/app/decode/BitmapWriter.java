package app.decode;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes bitmaps to disk as JPEG.
 */
public class BitmapWriter {

    /**
     * Quality used when the caller does not give one.
     */
    private static final int DEFAULT_QUALITY = 85;

    /**
     * Compresses the bitmap as JPEG at the given quality (0 to 100) into the file, replacing it and
     * creating missing parent folders. Returns false for a null bitmap or file, or when writing
     * fails; the bitmap is never recycled.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, int quality) {
        if (bitmap == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as saveBitmap(bitmap, file, 85); the context is not needed.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, Context context) {
        return saveBitmap(bitmap, file, DEFAULT_QUALITY);
    }

    /**
     * Small face or thumbnail bitmaps are saved at quality 100, anything else at 85.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, boolean isFaceBitmap) {
        return saveBitmap(bitmap, file, isFaceBitmap ? 100 : DEFAULT_QUALITY);
    }
}
