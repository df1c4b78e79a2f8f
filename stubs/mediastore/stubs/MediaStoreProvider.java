/*
 * Stand-in for Android's media store, the gallery's content provider, which the host system owns.
 * Its caller registers it for MediaStore.AUTHORITY and adds image files with their _data path and
 * orientation; query() answers with the columns asked for and openFile() opens the file's stream.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps images in memory under Uris numbered from 1 in adding order. Unlike Android's media store,
 * query ignores selection and sort order and fills only _data and orientation, and insert, delete
 * and update throw.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Uri, File> files = new HashMap<>();
    private final Map<Uri, Integer> orientations = new HashMap<>();

    /** Adds an image file and returns its content Uri, as the gallery would hand it back. */
    public Uri addImage(File file, int orientation) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() + 1);
        files.put(uri, file);
        orientations.put(uri, orientation);
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = files.get(uri);
        if (file != null) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.Images.ImageColumns.DATA.equals(projection[i])) {
                    row[i] = file.getPath();
                } else if (MediaStore.Images.ImageColumns.ORIENTATION.equals(projection[i])) {
                    row[i] = orientations.get(uri);
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Always opens read-only, whatever mode asks.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return files.containsKey(uri) ? "image/*" : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("add images with addImage");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
