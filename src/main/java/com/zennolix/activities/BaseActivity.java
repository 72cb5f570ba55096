/*
 * Shared base for the app's screens: it loads user preferences, fonts and screen scaling in
 * onCreate, checks for a required update on first resume or after a return from the background,
 * runs the runtime permission flows, and turns camera, video and file-picker results into
 * DiaryAttachment objects. Subclasses start a flow with takePictureIntent, requestGallery or
 * requestFileAttach, and the result arrives in onActivityResult. That method builds attachments
 * and hands them to the overridable onSelectedImageResult or onSelectedMedia hooks. Each
 * permission check stores its listener in one field, which onRequestPermissionsResult later calls.
 */
package com.zennolix.activities;

import app.prefs.UserPreferences;
import app.ui.FontManager;
import app.ui.ScreenScaler;
import app.util.FileUtils;
import app.util.LoadingDialogHelper;
import app.util.Logger;
import app.util.MessageUtils;
import app.util.ImageUtils;
import app.storage.SourceType;
import app.storage.StoragePaths;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialcamera.MaterialCamera;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolix.activities.taking_attendace.MyAttendance;
import com.zennolix.activities.updation.UpdateActivity;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.filepicker.FilePicker;
import com.zennolix.fragments.visitor.AddVisitorDetail;
import com.zennolix.models.DiaryAttachment;
import com.zennolix.networkOperations.ApiRequest;
import com.zennolix.networkOperations.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult-style calls; onActivityResult branches on the
     * camera and video codes here and on FilePicker's own codes.
     */
    public static final int ACTION_REQUEST_GALLERY = 1111;
    public static final int ACTION_REQUEST_CAMERA = 2222;
    public static final int ACTION_REQUEST_VIDEO = 2223;
    public static final int ACTION_REQUEST_FULLVIEW_STREAMING = 2224;
    public static final int ACTION_REQUEST_CHAT = 2225;
    public static final int ACTION_SELECT_PARENT = 2226;

    public static final int ACTION_ADD_VISITOR = 6667;
    public static final int ACTION_ADD_MORE = 6666;


    /**
     * Permission request codes; onRequestPermissionsResult matches on the camera,
     * camera-with-write, read-write, phone and location codes to decide which result rule and
     * alert text apply.
     */
    public static final int PERMISSIONS_REQUEST_AUDIO = 5555;
    private static final int PHONE_CALL_REQUEST = 101010;
    private static final int LOCATION_PERMISSIONS_REQUEST = 7777;
    public static final int PERMISSIONS_REQUEST_READ_WRITE = 4444;
    public static final int PERMISSIONS_REQUEST_CAMERA = 3333;
    public static final int PERMISSIONS_CAMERA_WITH_WRITE = 9999;
    public static final int RESOLUTION_REQUIRED_REQUEST = 8888;

    /**
     * These flags are static, so every activity in the process shares them: isLoading stops
     * overlapping update checks, and isBackground and isStart together decide when onResume runs
     * checkUpdate.
     */
    protected static boolean isLoading = false;
    protected static boolean isBackground = true;
    protected static boolean isStart = true;

    public UserPreferences userInfo;
    public FontManager mCustomTypeFace;
    public Context mContext;
    /**
     * Static and built only once, from the display metrics of the first activity created, then
     * reused by all later activities.
     */
    public static ScreenScaler sizes;
    /**
     * Holds one listener at a time; every check*Permissions call on SDK 23+ replaces it, so only
     * the most recent caller hears the result in onRequestPermissionsResult.
     */
    private PermissionListener permissionListener;

    /**
     * Skipped unless both user id and role id are non-zero. isLoading is set before the request
     * and cleared in the callback, so onResume does not start a second check while one is in
     * flight. Error codes 100, 101, 111 and 112 open UpdateActivity with the server's title and
     * message; any other code, a failed request or a JSON error does nothing beyond a stack trace.
     */
    private void checkUpdate() {
        if (userInfo.getUserId() != 0 && userInfo.getRoleId() != 0) {
            isLoading = true;
            ApiRequest.checkUpdate(this, userInfo, new ApiRequest.ApiRequestListener() {
                @Override
                public void result(boolean success, Object response) {
                    isLoading = false;
                    if (success) {
                        try {
                            JSONObject obj = new JSONObject(response.toString());
                            int errorCode = obj.getInt("error_code");
                            if (errorCode == 101 || errorCode == 100 || errorCode == 111 || errorCode == 112) {
                                startActivity(new Intent(mContext, UpdateActivity.class)
                                        .putExtra("error_code", errorCode)
                                        .putExtra("title", obj.getString("title"))
                                        .putExtra("message", obj.getString("message")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up each path in the external MediaStore files table by its DATA column. A path with no
     * row, a null cursor or no file extension is skipped. Each kept path gets its MIME type as
     * remote key, its extension as caption and a name of current millis plus extension. Any media
     * type other than image, video or audio is stored as 4. The hook runs only when at least one
     * attachment was built, so an empty or fully skipped list produces no callback.
     */
    private void getMedia(ArrayList<String> paths) {
        ArrayList<DiaryAttachment> attachments = new ArrayList<>();
        for (String path : paths) {
            Uri queryUri = MediaStore.Files.getContentUri("external");
            String[] projection = new String[]{
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MEDIA_TYPE,
                    MediaStore.Files.FileColumns.MIME_TYPE
            };
            String selection = MediaStore.Files.FileColumns.DATA + "=?";
            Cursor cursor = getContentResolver().query(
                    queryUri,
                    projection,
                    selection,
                    new String[]{path},
                    null
            );
            if (cursor == null) continue;
            if (cursor.moveToFirst()) {
                DiaryAttachment attachment = new DiaryAttachment();
                attachment.setFilePath(path);
                attachment.setMediaType(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)));
                attachment.setRemoteKey(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)));
                attachment.setCaption(FileUtils.getFileExtension(path));
                // The cursor must be closed here because continue jumps past the close call after
                // the if block.
                if (TextUtils.isEmpty(attachment.getCaption())) {
                    cursor.close();
                    continue;
                }
                attachment.setFileName(System.currentTimeMillis() + "." + attachment.getCaption());
                if (attachment.getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        && attachment.getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        && attachment.getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                    attachment.setMediaType(4);
                }
                attachments.add(attachment);
            }
            cursor.close();
        }
        if (attachments.size() > 0) {
            onSelectedMedia(attachments);
        }
    }

    /**
     * The OK button opens this app's system settings page, where a denied permission can be
     * granted again. It starts that page only when some activity can handle the intent. Cancel
     * only dismisses the dialog.
     */
    private void showPermissionAlert(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }).setNegativeButton("Cancel", null).create().show();
    }

    /**
     * On SDK 23+ this returns true only if CALL_PHONE is already granted, and then the listener is
     * not called. Otherwise it requests the permission, returns false, and
     * onRequestPermissionsResult reports the outcome to the listener. Below SDK 23 it returns true
     * without storing the listener.
     */
    public boolean checkCallPermissions(PermissionListener permissionListener) {
        if (Build.VERSION.SDK_INT >= 23) {
            this.permissionListener = permissionListener;
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) == 0) {
                return true;
            }
            requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    PHONE_CALL_REQUEST);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike the call and location checks, on SDK 23+ this always returns false. If CAMERA,
     * RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are all granted, the listener is called at once with
     * true. Otherwise only the missing ones are requested. For example, with only CAMERA granted,
     * a two-element array is requested, and the result handler accepts lengths 1, 2 or 3. Below
     * SDK 23 it returns true and never calls the listener.
     */
    public boolean checkCameraPermissions(@NonNull PermissionListener permissionListener) {
        if (Build.VERSION.SDK_INT >= 23) {
            this.permissionListener = permissionListener;
            String[] PERMISSIONS = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
                ArrayList<String> permissionsNeeded = new ArrayList<>();
                for (String permission : PERMISSIONS) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsNeeded.add(permission);
                    }
                }
                if (!permissionsNeeded.isEmpty()) {
                    requestPermissions(
                            permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                            PERMISSIONS_REQUEST_CAMERA);
                    return false;
                }
            }
            this.permissionListener.onPermissionResult(true);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same pattern as checkCameraPermissions, but it covers only CAMERA and WRITE_EXTERNAL_STORAGE
     * and uses PERMISSIONS_CAMERA_WITH_WRITE. If both are granted, the listener gets true and the
     * method returns false. Otherwise the missing one or two permissions are requested.
     */
    public boolean checkCameraWithWritePermissions(@NonNull PermissionListener permissionListener) {
        if (Build.VERSION.SDK_INT >= 23) {
            this.permissionListener = permissionListener;
            String[] PERMISSIONS = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                ArrayList<String> permissionsNeeded = new ArrayList<>();
                for (String permission : PERMISSIONS) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsNeeded.add(permission);
                    }
                }
                if (!permissionsNeeded.isEmpty()) {
                    requestPermissions(
                            permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                            PERMISSIONS_CAMERA_WITH_WRITE);
                    return false;
                }
            }
            this.permissionListener.onPermissionResult(true);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same contract as checkCallPermissions, for ACCESS_FINE_LOCATION: it returns true without a
     * callback when already granted, and false with a later callback after a request.
     */
    public boolean checkLocationPermissions(PermissionListener permissionListener) {
        if (Build.VERSION.SDK_INT >= 23) {
            this.permissionListener = permissionListener;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                return true;
            }
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSIONS_REQUEST);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requests only the missing storage permissions from READ/WRITE_EXTERNAL_STORAGE. If both are
     * granted, the listener is told true at once and false is returned. Callers on SDK 23+ must
     * therefore act in the listener, not on the return value.
     */
    public boolean checkReadWritePermissions(@NonNull PermissionListener permissionListener) {
        if (Build.VERSION.SDK_INT >= 23) {
            this.permissionListener = permissionListener;
            String[] PERMISSIONS = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (!(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                ArrayList<String> permissionsNeeded = new ArrayList<>();
                for (String permission : PERMISSIONS) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsNeeded.add(permission);
                    }
                }
                if (!permissionsNeeded.isEmpty()) {
                    requestPermissions(
                            permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                            PERMISSIONS_REQUEST_READ_WRITE);
                    return false;
                }
            }

            this.permissionListener.onPermissionResult(true);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stops the window from receiving touches until enableEvents clears the same flag; calls must
     * be paired, or the screen stays unresponsive.
     */
    public void disableEvents() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public void enableEvents() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void finishAndRemoveTask() {
        Logger.log("close App");
        super.finishAndRemoveTask();
    }

    /**
     * Activities that are AddVisitorDetail or MyAttendance skip all handling below. Every branch
     * needs RESULT_OK and non-null data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this instanceof AddVisitorDetail || this instanceof MyAttendance) return;
        if (requestCode == ACTION_REQUEST_CAMERA && resultCode == RESULT_OK && data != null) {
            // The camera result URI's path is treated as a local file. The image is decoded within
            // 768x1024 bounds and rotated using the source file's path. It is then written at
            // quality 100 to captureDir as IMG_<millis>.jpg.
            File srcFile = new File(data.getData().getPath());
            Bitmap bitmap = app.imageio.ImageUtils.loadScaledBitmap(srcFile, 768, 1024);
            bitmap = ImageUtils.rotateImage(srcFile.getAbsolutePath(), bitmap);
            File destFile = new File(StoragePaths.captureDir);
            destFile.mkdirs();
            destFile = new File(destFile, "IMG_" + System.currentTimeMillis() + ".jpg");
            // If saving fails, the method returns with no callback and the original capture file
            // stays in place; the source is deleted only after a successful save.
            if (!app.imageio.ImageUtils.saveBitmap(bitmap, destFile, 100)) return;
            if (srcFile.exists()) {
                srcFile.delete();
            }
            DiaryAttachment attachment = new DiaryAttachment();
            attachment.setStorage(SourceType.LOCAL);
            attachment.setRemoteKey("image/jpeg");
            attachment.setFilePath(destFile.getAbsolutePath());
            attachment.setStorageKey(destFile.getAbsolutePath());
            attachment.setFileName(destFile.getName());
            attachment.setCaption(FileUtils.getFileExtension(destFile.getAbsolutePath()));
            onSelectedImageResult(attachment);
        } else if (requestCode == ACTION_REQUEST_VIDEO && resultCode == RESULT_OK && data != null) {
            // Video is not re-encoded or copied: the attachment points straight at the recorded
            // file, and the intent's type becomes the remote key.
            File srcFile = new File(data.getData().getPath());
            DiaryAttachment attachment = new DiaryAttachment();
            attachment.setStorage(SourceType.LOCAL);
            attachment.setRemoteKey(data.getType());
            attachment.setMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
            attachment.setFilePath(srcFile.getAbsolutePath());
            attachment.setFileName(srcFile.getName());
            attachment.setCaption(FileUtils.getFileExtension(srcFile.getAbsolutePath()));
            onSelectedImageResult(attachment);
        } else if (requestCode == FilePicker.REQUEST_MEDIA && resultCode == RESULT_OK && data != null) {
            // Photo picker result
            ArrayList<String> photoPaths = data.getStringArrayListExtra("SELECTED_PHOTOS");
            // A null extra list would fail in getMedia's loop, so the picker is expected to always
            // supply SELECTED_PHOTOS.
            getMedia(photoPaths);
        } else if (requestCode == FilePicker.REQUEST_DOCS && resultCode == RESULT_OK && data != null) {
            // Document picker result
            ArrayList<String> docPaths = data.getStringArrayListExtra("SELECTED_DOCS");
            getMedia(docPaths);
        }

    }

    /**
     * Runs before any subclass uses userInfo, mCustomTypeFace or mContext, so subclasses must call
     * super.onCreate first. Clearing isBackground here marks the app as in the foreground.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this;
        this.mCustomTypeFace = FontManager.getInstance(this);
        this.userInfo = UserPreferences.getInstance(this);
        if (sizes == null) {
            sizes = new ScreenScaler(getResources().getDisplayMetrics());
        }
        isBackground = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Each case decides success from the length of grantResults, because the check methods
        // request only the permissions still missing. The leading length > 0 test is joined to the
        // first alternative only; the other alternatives check their own lengths. Any failure
        // calls the listener with false and then shows the settings alert.
        switch (requestCode) {
            case PERMISSIONS_CAMERA_WITH_WRITE:
                if (grantResults.length > 0
                        && (grantResults.length == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionListener.onPermissionResult(true);
                } else {
                    permissionListener.onPermissionResult(false);
                    showPermissionAlert("Media Files access denied.Please enable permissions to access.");
                }
                break;
            case PERMISSIONS_REQUEST_READ_WRITE:
                if (grantResults.length > 0
                        && (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    permissionListener.onPermissionResult(true);
                else {
                    permissionListener.onPermissionResult(false);
                    showPermissionAlert(getString(R.string.media_file_access_denied));
                }
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0
                        && (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionListener.onPermissionResult(true);
                } else {
                    permissionListener.onPermissionResult(false);
                    showPermissionAlert("Media Files access denied.Please enable permissions to access.");
                }
                break;
            // An empty result array is treated as denial and keeps the generic message; an
            // explicit denial switches to the permission-specific text. A grant breaks out early
            // and skips the alert.
            case PHONE_CALL_REQUEST: {
                String message = "Phone call is required for accessing this feature.";
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permissionListener.onPermissionResult(true);
                        break;
                    } else {
                        permissionListener.onPermissionResult(false);
                        message = "Phone call permission is required for accessing this feature.";
                    }
                } else {
                    permissionListener.onPermissionResult(false);
                }
                showPermissionAlert(message);
                break;
            }
            case LOCATION_PERMISSIONS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionListener.onPermissionResult(true);
                } else {
                    permissionListener.onPermissionResult(false);
                    showPermissionAlert("Location permission is required for accessing this feature.");
                }
                break;
            }
        }
    }

    /**
     * userInfo is reloaded on every resume. The update check runs only on the first resume after
     * launch, or after some activity's onStop set isBackground, and then only if no check is
     * running and the network is available.
     */
    @Override
    protected void onResume() {
        super.onResume();
        userInfo = UserPreferences.getInstance(this);
        if (isBackground || isStart) {
            isStart = false;
            isBackground = false;
            if (!isLoading && NetworkUtils.isNetworkAvailable(this)) {
                checkUpdate();
            }
        }
    }

    /**
     * Empty hook, overridden by subclasses that want the single camera or video attachment from
     * onActivityResult.
     */
    public void onSelectedImageResult(DiaryAttachment image) {

    }

    /**
     * Empty hook for subclasses that want the picker's attachments; getMedia calls it only with a
     * non-empty list.
     */
    public void onSelectedMedia(ArrayList<DiaryAttachment> media) {

    }

    /**
     * Sets the shared flag, so the next onResume of any activity triggers an update check.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isBackground = true;
    }

    /**
     * Any touch the activity itself handles dismisses the loading dialog first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LoadingDialogHelper.dismissLoader(mContext);
        return super.onTouchEvent(event);
    }

    /**
     * Current attachments are turned into strings with toString and passed as pre-selected items.
     * The picker allows up to 10 selections, shows only .mp3, .m4a and .wav files, and returns
     * through FilePicker's request codes into onActivityResult.
     */
    public void requestFileAttach(@NonNull final ArrayList<DiaryAttachment> selectedPathArray) {
        ArrayList<String> pathArray = new ArrayList<>();
        for (DiaryAttachment sp : selectedPathArray) {
            pathArray.add(sp.toString());
        }
        String[] filterExtensions = {".mp3", ".m4a", ".wav"};
        FilePicker picker = FilePicker.getInstance();
        picker.setTheme(R.style.AcitionBarAppTheme);
        picker.setMaxSelection(10);
        picker.setSelectedItems(pathArray);
        picker.setAudioFilter("AUDIO", filterExtensions, R.drawable.ic_audio);
        picker.pickAudio(this);
    }

    /**
     * Opens the picker with images and documents, camera enabled, and videos and audio hidden,
     * with a limit of 10. Photo and document results come back through REQUEST_MEDIA or
     * REQUEST_DOCS to getMedia.
     */
    public void requestGallery(@NonNull final ArrayList<DiaryAttachment> selectedPathArray) {
        Logger.log("requestGallery");
        ArrayList<String> pathArray = new ArrayList<>();
        for (DiaryAttachment sp : selectedPathArray) {
            pathArray.add(sp.toString());
        }
        FilePicker picker = FilePicker.getInstance();
        picker.setTheme(R.style.AcitionBarAppTheme);
        picker.setMaxSelection(10);
        picker.setShowImages(true);
        picker.setSelectedItems(pathArray);
        picker.setShowVideos(false);
        picker.showAudios(false);
        picker.showDocs(true);
        picker.enableCamera(true);
        picker.pickMedia(this);
    }

    /**
     * Nothing opens without a network connection; a message is shown instead. In the chooser,
     * position 0 ("Image") starts a still shot saved to captureDir under ACTION_REQUEST_CAMERA.
     * Any other position records video to sentVideosDir at 30 fps under ACTION_REQUEST_VIDEO. Both
     * use auto-submit with no retry, so results go straight to onActivityResult.
     */
    public void takePictureIntent() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            MessageUtils.showMessage(mContext, R.string.internet);
            return;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.select_option);
        builder.items(new String[]{"Image", "Video"});
        builder.itemsColor(Color.BLACK);
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                MaterialCamera camera;
                int requestCode;
                if (position == 0) {
                    camera = new MaterialCamera(BaseActivity.this);
                    camera.allowRetry(false);
                    camera.autoSubmit(true);
                    camera.saveDir(StoragePaths.captureDir);
                    camera.stillShot();
                    requestCode = ACTION_REQUEST_CAMERA;
                } else {
                    camera = new MaterialCamera(BaseActivity.this);
                    camera.allowRetry(false);
                    camera.autoSubmit(true);
                    camera.videoFrameRate(30);
                    camera.saveDir(StoragePaths.sentVideosDir);
                    camera.audioEncodingBitRate(24000);
                    camera.videoEncodingBitRate(840000);
                    requestCode = ACTION_REQUEST_VIDEO;
                }
                camera.start(requestCode);
            }
        });
        builder.show();
    }

    /**
     * Receives the outcome of a permission flow; see each check method for when it is called
     * immediately and when it is called after the system dialog.
     */
    public interface PermissionListener {
        void onPermissionResult(boolean permissionGranted);
    }
}
