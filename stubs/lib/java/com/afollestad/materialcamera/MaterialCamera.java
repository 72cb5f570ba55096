// Stand-in for MaterialCamera (com.afollestad:material-camera, not served; a device): the builder
// the app calls. start(...) hands the capture to the system camera through a plain camera intent.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * The result comes back to the activity's onActivityResult under the request code, with the
 * captured file as the result intent's data Uri. Without a camera app nothing happens.
 */
public class MaterialCamera {
    private final Activity activity;
    private boolean stillShot, allowRetry = true, autoSubmit;
    private String saveDir;
    private int audioBitRate, videoBitRate, videoFrameRate;

    public MaterialCamera(Activity activity) { this.activity = activity; }

    public MaterialCamera allowRetry(boolean allow) { allowRetry = allow; return this; }
    public MaterialCamera autoSubmit(boolean auto) { autoSubmit = auto; return this; }
    public MaterialCamera saveDir(String dir) { saveDir = dir; return this; }
    /** Takes a photo instead of recording a video. */
    public MaterialCamera stillShot() { stillShot = true; return this; }
    public MaterialCamera audioEncodingBitRate(int rate) { audioBitRate = rate; return this; }
    public MaterialCamera videoEncodingBitRate(int rate) { videoBitRate = rate; return this; }
    public MaterialCamera videoFrameRate(int rate) { videoFrameRate = rate; return this; }

    public void start(int requestCode) {
        Intent intent = new Intent(stillShot ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ignored) {
            // no camera app on this device
        }
    }
}
