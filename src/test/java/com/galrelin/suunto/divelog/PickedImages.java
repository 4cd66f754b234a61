package com.galrelin.suunto.divelog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's media store as a test gives it pictures: each picture a PNG file, answered
 * through the content resolver under content://media/external/images/media/ID (type, bytes and
 * the time it was taken).
 */
public class PickedImages extends ContentProvider {
    /**
     * Static, so every provider instance and every later install sees the pictures that add
     * registered; nothing shown removes entries.
     */
    private static final Map<Uri, File> files = new HashMap<>();
    private static final Map<Uri, Long> taken = new HashMap<>();

    public static PickedImages install() {
        return Robolectric.setupContentProvider(PickedImages.class, "media");
    }

    /**
     * Makes a blank ARGB_8888 bitmap of width × height and writes it as PNG at quality 100
     * (ignored for PNG) into a temp file deleted when the JVM exits. Adding the same id again
     * replaces the file, the stream and the time.
     */
    public static Uri add(int id, int width, int height, long takenMillis) throws IOException {
        Uri uri = Uri.parse("content://media/external/images/media/" + id);
        File file = File.createTempFile("picked", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        files.put(uri, file);
        // the picture's bytes, each time the app opens it
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        taken.put(uri, takenMillis);
        return uri;
    }

    @Override public boolean onCreate() { return true; }

    /**
     * Unknown Uris get a null type, which is also how a missing picture looks to a caller.
     */
    @Override public String getType(Uri uri) { return files.containsKey(uri) ? "image/png" : null; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // With no projection, the cursor has only the id, date-taken and file-path columns.
        String[] columns = projection != null ? projection
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        // An unknown Uri gives an empty cursor with the requested columns, not null.
        if (files.containsKey(uri)) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    // The id comes from the Uri's last segment, so .../images/media/7 gives 7L; a
                    // non-number there throws NumberFormatException.
                    case MediaStore.Images.Media._ID: row[i] = Long.parseLong(uri.getLastPathSegment()); break;
                    case MediaStore.Images.Media.DATE_TAKEN: row[i] = taken.get(uri); break;
                    case MediaStore.Images.Media.DATA: row[i] = files.get(uri).getAbsolutePath(); break;
                    // Width, height and size are always 0, whatever bitmap size add wrote; callers
                    // must read the real size from the bytes.
                    case MediaStore.Images.Media.WIDTH: case MediaStore.Images.Media.HEIGHT: case MediaStore.Images.Media.SIZE: row[i] = 0; break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Writes are not supported: insert returns no Uri and delete and update report 0 rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
