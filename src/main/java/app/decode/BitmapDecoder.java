package app.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes bitmap files from disk with down-sampling.
 */
public class BitmapDecoder {

    /**
     * Compute a sample size from the ratio of the image's shorter side to the requested one.
     * A requested size of -1 means the image's own size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        if (reqWidth  == -1) reqWidth  = options.outWidth;
        if (reqHeight == -1) reqHeight = options.outHeight;

        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width  = options.outWidth;

        if (height > reqHeight || width > reqWidth) {
            final float ratio = width > height
                    ? height / (float) reqHeight
                    : width  / (float) reqWidth;
            inSampleSize = Math.round(ratio);
        }
        return inSampleSize;
    }

    /**
     * Decode a file down-sampled to the requested dimensions.
     *
     * @param requestedWidth  desired output width
     * @param requestedHeight desired output height
     * @return decoded bitmap or null on failure
     */
    public static Bitmap decodeSampledBitmap(File imageFile,
                                             int requestedWidth, int requestedHeight) {
        // First decode bounds only.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        options.inSampleSize       = calculateInSampleSize(options, requestedWidth, requestedHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    }
}
