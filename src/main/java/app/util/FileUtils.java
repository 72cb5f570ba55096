/*
 * Downloads files over HTTP into per-type folders under StoragePaths, then opens or shares them
 * with other apps, reusing a file already on disk instead of fetching it again. downloadAndOpen
 * and downloadFile pick the folder, show a progress dialog whose Cancel button cancels the shared
 * currentCall, and enqueue an OkHttp call with OpenDownloadCallback or ShareDownloadCallback.
 * Those callbacks write the body to disk and come back to openFile, shareFile or
 * notifyDownloadFailed. The context passed to the download methods must be an Activity, since
 * results and failures are posted with runOnUiThread.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.storage.StoragePaths;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.networkOperations.NetworkUtils;
import com.zennolix.player.PlayerActivity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FileUtils {
    /**
     * Only the most recently started download is held here, and every dialog's Cancel button acts
     * on that call.
     */
    private static Call currentCall;

    /**
     * Returns the text after the last dot, or an empty string for null or dot-free input;
     * "clip.MP4" gives "MP4", with case kept.
     */
    public static String getFileExtension(String path) {
        if (path == null || !path.contains(".")) {
            return "";
        }
        int i = path.lastIndexOf(".");
        return path.substring(i + 1, path.length());
    }

    /* FOR: download And Open
     mimeType_	folder
     2          audio
     3          video
     other      file
    */
    public static void downloadAndOpen(final Context context, final View view, final String url, final String mimeType, final int mimeType_) {
        // Any exception, including from a malformed url, ends the call with a failure message.
        try {
            Logger.log(url);
            if (TextUtils.isEmpty(url)) {
                MessageUtils.showMessage(context, "Record not found");
                return;
            }

            // The name keeps its leading slash, so a url ending in "/docs/a.pdf" gives "/a.pdf",
            // which the File(parent, child) constructor joins under the folder. A url with no
            // slash makes substring throw.
            final String fileName = url.substring(url.lastIndexOf('/'), url.length());
            File temp = null;
            if (mimeType_ == 2) {
                temp = new File(StoragePaths.audiosDir);
            } else if (mimeType_ == 3) {
                temp = new File(StoragePaths.videosDir);
            } else {
                temp = new File(StoragePaths.filesDir);
            }

            temp.mkdirs();
            final File file = new File(temp, fileName);
            // A file already saved under that name is opened straight away, with no network check
            // or download.
            if (file.exists()) {
                openFile(context, file, mimeType);
            } else {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    MessageUtils.showMessage(context, R.string.internet);
                    return;
                }

                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.get();

                // The view stays unclickable until OpenDownloadCallback re-enables it, so another
                // tap cannot start a second download of the same file meanwhile.
                view.setClickable(false);
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage("Downloading file....");
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Back presses and outside taps cannot close the dialog; only its Cancel button or
                // the callback dismisses it.
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (currentCall != null) {
                            currentCall.cancel();
                        }
                    }
                });
                dialog.show();

                // The one-minute limits apply to connecting and to each read, not to the whole
                // transfer; redirects are followed, including between http and https.
                OkHttpClient httpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(1, TimeUnit.MINUTES)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .build();

                currentCall = httpClient.newCall(builder.build());
                // enqueue returns at once; the callback later runs on an OkHttp worker thread.
                currentCall.enqueue(new OpenDownloadCallback(context, view, dialog, file, mimeType));
            }
        } catch (Exception e) {
            MessageUtils.showMessage(context, R.string.downloading_failed);
        }
    }

    /**
     * Video types go to the in-app player by absolute path; anything else is offered through a
     * chooser. From Android 7 a FileProvider content Uri with a read grant is used, since file
     * Uris cannot be passed to other apps there; older versions take a plain file Uri. mimeType
     * must not be null.
     */
    public static void openFile(Context context, File file, String mimeType) {
        if (mimeType.contains("video")) {
            PlayerActivity.start(context, file.getAbsolutePath());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = FileProvider.getUriForFile(context, "com.zennolix.cmmpsdujana", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        intent.setDataAndType(fileUri, mimeType);
        // The chooser is started only when some installed app can handle the intent; otherwise a
        // message is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
        } else {
            MessageUtils.showMessage(context, "No Application found.");
        }
    }

    /**
     * Same routing as openFile but for a remote url with no download: videos play from the url,
     * other types go to an app chosen for the parsed url and type.
     */
    public static void openUrl(Context context, String url, String mimeType) {
        if (mimeType.contains("video")) {
            PlayerActivity.start(context, url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "Choose an application to open with:"));
        } else {
            MessageUtils.showMessage(context, "No Application found.");
        }
    }

	/* FOR: download File
     type	folder
     1          image
     2          audio
     3          video
     other      file/non-image
    */

    public static void downloadFile(final Context context, final String url, String mimeType, final int type, final boolean shareInsteadOfOpen) {
        try {
            Logger.log(url);
            if (TextUtils.isEmpty(url)) {
                MessageUtils.showMessage(context, "Record not found");
                return;
            }
            // A type supplied by the caller is kept; only a null or empty one is looked up.
            if (TextUtils.isEmpty(mimeType)) {
                // The lookup takes the extension without its dot ("pdf"). A url with no dot
                // gives an empty extension and a null type.
                mimeType = getMimeType(getFileExtension(url));
            }

            final String fileName = url.substring(url.lastIndexOf('/'), url.length());
            File temp = null;
            if (type == 1) {
                temp = new File(StoragePaths.imagesDir);
            } else {
                if (type == 2) {
                    temp = new File(StoragePaths.audiosDir);
                } else if (type == 3) {
                    temp = new File(StoragePaths.videosDir);
                } else {
                    temp = new File(StoragePaths.filesDir);
                }
            }

            temp.mkdirs();
            final File file = new File(temp, fileName);
            // An existing file is shared or opened at once, without a network check.
            if (file.exists()) {
                if (shareInsteadOfOpen) {
                    shareFile(context, file, (type != 1) ? mimeType : "image/*");
                } else {
                    openFile(context, file, type != 1 ? mimeType : "image/*");
                }
            } else {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    MessageUtils.showMessage(context, R.string.internet);
                    return;
                }

                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.get();

                // No view is made unclickable here, unlike downloadAndOpen.
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage("Downloading file....");
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (currentCall != null) {
                            currentCall.cancel();
                        }
                    }
                });
                dialog.show();

                OkHttpClient httpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(1, TimeUnit.MINUTES)
                        .followRedirects(true)
                        .followSslRedirects(true)
                        .build();

                currentCall = httpClient.newCall(builder.build());
                // The callback carries the share flag, type and resolved mimeType so it can choose
                // between sharing and opening once the file is written.
                currentCall.enqueue(new ShareDownloadCallback(dialog, context, file, shareInsteadOfOpen, type, mimeType));
            }
        } catch (Exception ex) {
            MessageUtils.showMessage(context, R.string.downloading_failed);
        }
    }

    /**
     * Deletes only the direct children of dir; File.delete fails on a non-empty subdirectory,
     * which then stays. A null or missing dir does nothing, and any exception, such as from a null
     * listing, is swallowed.
     */
    public static void clearDirectory(File dir) {
        try {
            if (dir != null) {
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (File file : files) {
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Lowercasing first makes "PDF" and "pdf" give the same type; an unknown extension returns
     * null and a null extension throws.
     */
    public static String getMimeType(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * Called from the download callbacks' worker threads: deletes any partly written file, so a
     * later call does not find it and open it as complete, then shows the message on the UI
     * thread. The context must be an Activity or the cast throws.
     */
    static void notifyDownloadFailed(final Context context, File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageUtils.showMessage(context, R.string.downloading_failed);
            }
        });
    }

    /**
     * Sends the file as EXTRA_STREAM in an ACTION_SEND intent, with the same content-or-file Uri
     * choice as openFile, through a "Share using" chooser.
     */
    public static void shareFile(Context context, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = FileProvider.getUriForFile(context, "com.zennolix.cmmpsdujana", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType(mimeType);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(Intent.createChooser(intent, "Share using"));
        } else {
            MessageUtils.showMessage(context, "No Application found.");
        }
    }
}
