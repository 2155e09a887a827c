/*
 * Exposes exactly one cached APK file as read-only content, so an app given the content URI can
 * read it and learn its name and size. Every entry point first passes the URI through file(),
 * which accepts one fixed URI and always maps it to the same cache path. Insert, update and delete
 * all throw.
 */
package io.valdarel.reseravation;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        // The match is exact on scheme, authority and encoded path, and any query or fragment is
        // rejected, so "/update.apk?x=1" fails instead of reaching the same file.
        if (!"content".equals(uri.getScheme()) ||
                !"io.valdarel.reseravation.updates".equals(uri.getAuthority()) ||
                !"/update.apk".equals(uri.getEncodedPath()) ||
                uri.getQuery() != null || uri.getFragment() != null) throw new FileNotFoundException("Unknown update URI");
        return new File(getContext().getCacheDir(), "updates/pending.apk");
    }
    public boolean onCreate() { return true; }
    /**
     * Returned for every URI, even ones that file() would reject.
     */
    public String getType(Uri ignored) { return "application/vnd.android.package-archive"; }
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused before the file is
        // opened.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    public Cursor query(Uri uri, String[] projection, String ignoredSelection,
                        String[] ignoredArguments, String ignoredOrder) {
        // A rejected URI makes query return null instead of throwing.
        try {
            File file = file(uri);
            if (projection == null) projection = new String[] {
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
            };
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            // Columns other than name and size get null. The size is read from the file on each
            // query, and File.length gives 0 if the file does not exist.
            for (int index = 0; index < projection.length; index++) values[index] =
                    OpenableColumns.DISPLAY_NAME.equals(projection[index]) ? "ValdaRel-update.apk" :
                            OpenableColumns.SIZE.equals(projection[index]) ? Long.valueOf(file.length()) : null;
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException rejected) { return null; }
    }
    public Uri insert(Uri ignored, ContentValues values) { throw new UnsupportedOperationException(); }
    public int update(Uri ignored, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    public int delete(Uri ignored, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
