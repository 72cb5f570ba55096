/*
 * Bridges FilePicker and the system picker. On first creation it launches ACTION_GET_CONTENT with
 * the MIME types and multi-select flag from its own intent. When that returns, it turns each URI
 * into a local file, puts the paths passed in as already selected ahead of the new ones, and
 * finishes with the list under the caller's result key. If nothing is picked, or every file fails,
 * it ends with RESULT_CANCELED.
 */
package com.zennolix.filepicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Opens the system's document picker for FilePicker and copies each chosen document into the cache,
 * so callers get plain file paths under the requested result key.
 */
public class FilePickerActivity extends Activity {
    static final String RESULT_KEY = "result_key", MIME_TYPES = "mime_types", MULTIPLE = "multiple", SELECTED = "selected";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the first picker is still pending, so launching again would open a
        // second one.
        if (savedInstanceState != null) return;
        // The wildcard type lets EXTRA_MIME_TYPES do the narrowing.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, getIntent().getStringArrayExtra(MIME_TYPES))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(MULTIPLE, false));
        startActivityForResult(pick, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Multiple choices come back as ClipData, and a single one as getData.
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            File file = copyToCache(uri);
            if (file != null) paths.add(file.getAbsolutePath());
        }
        // If one copy fails out of three picks, the other two are still returned.
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<String> selected = getIntent().getStringArrayListExtra(SELECTED);
            // Earlier choices go first: selected [a] and new [b, c] give [a, b, c].
            if (selected != null) paths.addAll(0, selected);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(getIntent().getStringExtra(RESULT_KEY), paths));
        }
        finish();
    }

    /**
     * A file: URI, or a media item whose file is readable, is used in place (so the MediaStore lookup
     * of the callers finds it); other documents are copied under their display name.
     */
    private File copyToCache(Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The DATA column may be missing, null, unreadable or may throw; in each case the
            // document is copied instead.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                return new File(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String name = "file_" + System.currentTimeMillis();
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null) {
                    // getName drops any directory part, and with the dot names rejected the copy
                    // stays directly in the cache directory.
                    String display = new File(cursor.getString(index)).getName();
                    if (!display.isEmpty() && !".".equals(display) && !"..".equals(display)) name = display;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file = new File(getCacheDir(), name);
        // If report.pdf exists, 1_report.pdf is tried, then 2_report.pdf, until a free name is
        // found.
        for (int i = 1; file.exists(); i++) file = new File(getCacheDir(), i + "_" + name);
        // Any failure while opening, reading or writing returns null, and the caller leaves this
        // URI out.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
