/*
 * Turns a picked image's uri into a readable file path, trying three ways in order: a file uri's
 * own path, then the media store's data column when that file can be read, and at last a byte copy
 * into the app's cache. It returns null when the content can't be read at all.
 */
package org.welririx.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UriFileResolver {
    private static final String TAG = "SHIPBOX.UriFileResolver";

    /** The file behind a picked image's uri: its own path, the media store's path, or else a copy in the cache. */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            // A listed path may still be unreadable to this app, so it is checked before use;
            // otherwise the copy below is made.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).canRead()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "getPath: no data column for " + uri);
        }
        File copy = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        // Each call writes a new cache file. If the resolver gives no stream, the read throws and
        // null is returned.
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "getPath: can't read " + uri, e);
            return null;
        }
    }
}
