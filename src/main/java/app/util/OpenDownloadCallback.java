/*
 * Finishes a download started by FileUtils.downloadAndOpen. OkHttp calls it on a worker thread; it
 * re-enables the tapped view on the UI thread, writes a successful body to the target file, asks
 * the media scanner to index it and then opens it on the UI thread through OpenDownloadedRunnable.
 * A failed or non-2xx download deletes the file and shows a message, while a cancelled call ends
 * without one.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

final class OpenDownloadCallback implements Callback {
    final Context context;
    final View view;
    final ProgressDialog dialog;
    final File file;
    final String mimeType;

    OpenDownloadCallback(Context context, View view, ProgressDialog dialog, File file, String mimeType) {
        this.context = context;
        this.view = view;
        this.dialog = dialog;
        this.file = file;
        this.mimeType = mimeType;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            });
            if (dialog != null) {
                dialog.dismiss();
            }
            // Cancelling through the dialog's Cancel button also lands here; it returns before any
            // failure message.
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
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        });

        // A cancelled call closes the body and returns before writing anything.
        if (call.isCanceled()) {
            response.body().close();
            return;
        }
        try {
            if (response.isSuccessful()) {
                // The old file is removed first so the result holds only this response's bytes.
                if (file.exists()) {
                    file.delete();
                }
                // writeAll streams the body to disk, and the finally closes the sink even when the
                // copy throws.
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                try {
                    sink.writeAll(response.body().source());
                } finally {
                    sink.close();
                }
                // The media scan broadcast lets other apps, such as galleries, find the new file.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(file));
                context.sendBroadcast(mediaScanIntent);

                ((Activity) context).runOnUiThread(new OpenDownloadedRunnable(this));
            } else {
                FileUtils.notifyDownloadFailed(context, file);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FileUtils.notifyDownloadFailed(context, file);
        } finally {
            // After the cancel check, every path ends here, with the dialog dismissed and the body
            // closed.
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
            }
            response.body().close();
        }
    }
}
