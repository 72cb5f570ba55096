package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stands in for the phone's media store (authority "media"), for the host and the tests: a file
 * on the phone (a user's pick among them) has a row (_id, _data, _display_name, mime_type,
 * media_type, _size) found by its content URI or by the selection "_data=?", and its content URI
 * opens the file.
 */
public class HostMedia extends ContentProvider {
    private static final List<File> FILES = new ArrayList<>();

    /** Registers the media store under MediaStore's authority. */
    public static void install() {
        Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
    }

    /** Indexes the file and returns its content URI, as a picker hands it to the app. */
    static synchronized Uri add(File file) {
        FILES.add(file);
        return MediaStore.Files.getContentUri("external", FILES.size());
    }

    private static synchronized File file(Uri uri) {
        long id = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : 0;
        return id > 0 && id <= FILES.size() ? FILES.get((int) id - 1) : null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
        String[] names = columns != null ? columns : new String[]{FileColumns._ID, FileColumns.DATA, FileColumns.DISPLAY_NAME,
                FileColumns.MIME_TYPE, FileColumns.MEDIA_TYPE, FileColumns.SIZE};
        MatrixCursor rows = new MatrixCursor(names);
        File f = args != null && args.length > 0 ? new File(args[0]) : file(uri);
        if (f == null || !f.exists()) return rows;
        if (!FILES.contains(f)) add(f);
        String type = getType(Uri.fromFile(f));
        Object[] row = new Object[names.length];
        for (int c = 0; c < names.length; c++) {
            row[c] = switch (names[c]) {
                case FileColumns._ID -> FILES.indexOf(f) + 1;
                case FileColumns.DISPLAY_NAME -> f.getName();
                case FileColumns.MIME_TYPE -> type;
                case FileColumns.MEDIA_TYPE -> type.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE : type.startsWith("video/")
                        ? FileColumns.MEDIA_TYPE_VIDEO : type.startsWith("audio/") ? FileColumns.MEDIA_TYPE_AUDIO : FileColumns.MEDIA_TYPE_NONE;
                case FileColumns.SIZE -> f.length();
                default -> f.getPath();
            };
        }
        rows.addRow(row);
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        File f = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : file(uri);
        String type = f == null ? null : URLConnection.guessContentTypeFromName(f.getName());
        return type != null ? type : f != null && f.getName().endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        return true;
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
