package app.startup;

import android.content.Context;

import app.storage.StoragePaths;
import app.ui.FontManager;

import java.io.File;

/**
 * One-time start-up work kept off the UI thread: the app's storage folders are created and the
 * fonts are loaded, so the first screens find both ready.
 */
class InitTask implements Runnable {
    private final Context context;

    InitTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        for (String dir : new String[]{StoragePaths.imagesDir, StoragePaths.audiosDir, StoragePaths.videosDir,
                StoragePaths.tempDir, StoragePaths.captureDir, StoragePaths.filesDir, StoragePaths.sentVideosDir}) {
            new File(dir).mkdirs();
        }
        FontManager.getInstance(context);
    }
}
