package com.zennolix.filepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Picks files through the system's document picker. The files already chosen (setSelectedItems)
 * come back first, followed by the new ones. The options of the last getInstance() call
 * decide the MIME types and how many files may be chosen. The chosen files come back as local
 * paths: request 233 with extra "SELECTED_PHOTOS" for media, 234 with "SELECTED_DOCS" for audio and
 * documents, or the caller's own code with "SELECTED_PHOTOS" from pickPhoto.
 */
public class FilePicker {
    public static final int REQUEST_MEDIA = 233;
    public static final int REQUEST_DOCS = 234;
    private static FilePicker instance;
    private int maxSelection = 1;
    private boolean images = true, videos, docs, audios;
    private String[] audioExtensions;
    private ArrayList<String> selectedItems = new ArrayList<>();

    /** Starts a new set of options. */
    public static FilePicker getInstance() {
        instance = new FilePicker();
        return instance;
    }

    /** Kept for the callers' theme choice; the system picker uses its own theme. */
    public void setTheme(int themeRes) {
    }

    public void setMaxSelection(int count) {
        maxSelection = count;
    }

    public void setSingleMode(boolean single) {
        if (single) maxSelection = 1;
    }

    /** Audio files with these extensions (an empty list allows any audio). */
    public void setAudioFilter(String label, String[] extensions, int iconRes) {
        audios = true;
        audioExtensions = extensions;
    }

    public void setShowImages(boolean show) {
        images = show;
    }

    public void setShowVideos(boolean show) {
        videos = show;
    }

    public void showDocs(boolean show) {
        docs = show;
    }

    public void showAudios(boolean show) {
        audios = show;
    }

    public void setShowFiles(boolean show) {
        docs = docs || show;
    }

    /** Files already chosen, which count towards the maximum. */
    public void setSelectedItems(ArrayList<String> paths) {
        selectedItems = paths == null ? new ArrayList<>() : paths;
    }

    /** The system picker has no camera, folder, hidden-file or GIF switches; these keep the options. */
    public void enableCamera(boolean enable) {
    }

    public void setAllowFolders(boolean allow) {
    }

    public void setShowHiddenFiles(boolean show) {
    }

    public void showGifs(boolean show) {
    }

    public void pickMedia(Activity activity) {
        activity.startActivityForResult(intent(activity, "SELECTED_PHOTOS"), REQUEST_MEDIA);
    }

    public void pickAudio(Activity activity) {
        activity.startActivityForResult(intent(activity, "SELECTED_DOCS"), REQUEST_DOCS);
    }

    public void pickPhoto(Activity activity, int requestCode) {
        activity.startActivityForResult(intent(activity, "SELECTED_PHOTOS"), requestCode);
    }

    public void pickMedia(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.getContext(), "SELECTED_PHOTOS"), REQUEST_MEDIA);
    }

    public void pickAudio(Fragment fragment) {
        fragment.startActivityForResult(intent(fragment.getContext(), "SELECTED_DOCS"), REQUEST_DOCS);
    }

    private Intent intent(Context context, String resultKey) {
        ArrayList<String> types = new ArrayList<>();
        if (images) types.add("image/*");
        if (videos) types.add("video/*");
        if (audios) types.add("audio/*");
        if (docs) types.add("application/*");
        if (audios && !images && !videos && !docs && audioExtensions != null && audioExtensions.length > 0) {
            types.clear();
            for (String ext : audioExtensions) {
                String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.replace(".", "").toLowerCase());
                if (type != null) types.add(type);
            }
            if (types.isEmpty()) types.add("audio/*");
        }
        return new Intent(context, FilePickerActivity.class)
                .putExtra(FilePickerActivity.RESULT_KEY, resultKey)
                .putExtra(FilePickerActivity.MIME_TYPES, types.toArray(new String[0]))
                .putExtra(FilePickerActivity.MULTIPLE, maxSelection - selectedItems.size() > 1)
                .putStringArrayListExtra(FilePickerActivity.SELECTED, selectedItems);
    }
}
