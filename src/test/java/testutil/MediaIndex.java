package testutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The device's media index as the app looks a picked file up by its path (DATA = ?): a row for an
 * existing file, typed by its extension (.png and .jpg are images, anything else a document).
 */
public class MediaIndex extends ContentProvider {

    /** Registers the index under MediaStore's authority for this test. */
    public static void install() {
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        MatrixCursor rows = new MatrixCursor(columns);
        File file = new File(args[0]);
        if (!file.exists()) return rows;
        boolean image = file.getName().endsWith(".png") || file.getName().endsWith(".jpg");
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            values[i] = columns[i].equals(MediaStore.Files.FileColumns.MEDIA_TYPE) ? (image ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : 0)
                    : columns[i].equals(MediaStore.Files.FileColumns.MIME_TYPE) ? (image ? "image/" + (file.getName().endsWith(".png") ? "png" : "jpeg") : "application/pdf")
                    : columns[i].equals(MediaStore.Files.FileColumns.DISPLAY_NAME) ? file.getName() : file.getPath();
        }
        rows.addRow(values);
        return rows;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
