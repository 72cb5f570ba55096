/*
 * Finishes a download started by FileUtils.downloadFile. On an OkHttp worker thread it writes a
 * successful response to the target file, asks the media scanner to index it, and then shares or
 * opens it on the UI thread through ShareDownloadedRunnable. A failed or non-2xx response deletes
 * the file and shows a message; a cancelled call ends without one.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

final class ShareDownloadCallback implements Callback {
    final ProgressDialog dialog;
    final Context context;
    final File file;
    /**
     * Set from downloadFile's shareInsteadOfOpen argument.
     */
    final boolean shouldShare;
    final int type;
    final String mimeType;

    ShareDownloadCallback(ProgressDialog dialog, Context context, File file, boolean shouldShare, int type, String mimeType) {
        this.dialog = dialog;
        this.context = context;
        this.file = file;
        this.shouldShare = shouldShare;
        this.type = type;
        this.mimeType = mimeType;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (call.isCanceled()) {
                return;
            }
            FileUtils.notifyDownloadFailed(context, file);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A cancelled call closes the response and returns without writing the file or dismissing
        // the dialog.
        if (call.isCanceled()) {
            response.close();
            return;
        }
        try {
            if (response.isSuccessful()) {
                // Removing an earlier copy first means the file holds only this response's bytes.
                if (file.exists()) {
                    file.delete();
                }
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                try {
                    sink.writeAll(response.body().source());
                } finally {
                    sink.close();
                }
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(file));
                context.sendBroadcast(mediaScanIntent);

                ((Activity) context).runOnUiThread(new ShareDownloadedRunnable(this));
            } else {
                FileUtils.notifyDownloadFailed(context, file);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FileUtils.notifyDownloadFailed(context, file);
        } finally {
            // Closing the response releases its connection; the dialog is then dismissed on every
            // path past the cancel check.
            response.close();
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
            }
        }
    }
}
