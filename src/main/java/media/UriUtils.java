/*
 * Resolves a Uri to a File: a file: Uri directly from its path, any other by asking the content
 * resolver for the MediaStore DATA column.
 */
package media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Files behind Uris.
 */
public class UriUtils {
    /** The file of a file: Uri, or of a media content: Uri; null when there is none. */
    public static File getFile(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath());
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // A null cursor or an empty result gives null; try-with-resources skips close for a
            // null cursor.
            return c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }
}
