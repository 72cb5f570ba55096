package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Stands in for the phone's media retriever while the host runs the app: Robolectric's retriever
 * knows no frames, so an image loader making a video's thumbnail (Glide's VideoDecoder) found none
 * and went on to decode the video's file descriptor with BitmapFactory, whose native helper aborts
 * the JVM off the main thread in native graphics mode ("JniConstants: Class not found"). Here a
 * frame asked of a video comes back, as on a phone, but blank: at the size asked, else 320x240.
 */
@Implements(MediaMetadataRetriever.class)
public class HostRetriever extends ShadowMediaMetadataRetriever {

    private static Bitmap blank(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width > 0 ? width : 320, height > 0 ? height : 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime() {
        return blank(0, 0);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return blank(0, 0);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return blank(0, 0);
    }

    @Override
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        return blank(width, height);
    }
}
