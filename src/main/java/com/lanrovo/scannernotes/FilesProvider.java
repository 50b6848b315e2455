/*
 * Hands the app's files under cache/fichiers to other apps through content:// URIs of the form
 * content://<package>.files/<folder>/<name>: the share target reads share/…, the camera app writes
 * capture/…, each under the per-URI grant that MainActivity puts on its intent. Share targets
 * also query the display name and size.
 */
package com.lanrovo.scannernotes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public class FilesProvider extends ContentProvider {

    /**
     * The page's name made into one file name: folder parts dropped, anything but letters,
     * digits, dots, dashes, underscores and spaces replaced, never empty, "." or "..".
     */
    static String safeName(String name) {
        String n = name == null ? "" : name;
        n = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1);
        n = n.replaceAll("[^\\p{L}\\p{N}._ -]", "_").trim();
        return n.matches("\\.*") ? "fichier" : n;
    }

    /** The MIME type from the name's extension, application/octet-stream when unknown. */
    static String typeOf(String name) {
        String n = name == null ? "" : name;
        int dot = n.lastIndexOf('.');
        String t = dot < 0 ? null
            : MimeTypeMap.getSingleton().getMimeTypeFromExtension(n.substring(dot + 1).toLowerCase(Locale.ROOT));
        return t == null ? "application/octet-stream" : t;
    }

    /** The URI of a file in a folder under cache/fichiers; its last segment is the file's name. */
    static Uri uriFor(Context context, File f) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files")
            .appendPath(f.getParentFile().getName()).appendPath(f.getName()).build();
    }

    // Only share/<name> and capture/<name> are served, with names as safeName leaves them.
    File fileFor(Uri uri) throws FileNotFoundException {
        List<String> p = uri.getPathSegments();
        if (p.size() != 2 || !(p.get(0).equals("share") || p.get(0).equals("capture"))
            || !p.get(1).equals(safeName(p.get(1)))) throw new FileNotFoundException(uri.toString());
        return new File(new File(new File(getContext().getCacheDir(), "fichiers"), p.get(0)), p.get(1));
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return typeOf(uri.getLastPathSegment()); }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File f;
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        String[] cols = projection != null ? projection
            : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        MatrixCursor c = new MatrixCursor(cols, 1);
        c.addRow(row);
        return c;
    }

    // Other apps get files to read or write, never rows to change.
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
}
