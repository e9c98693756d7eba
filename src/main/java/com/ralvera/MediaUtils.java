package com.ralvera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileFilter;
import java.util.Comparator;
import java.util.Locale;

/**
 * Files and content URIs of picked media: the folder browser's filters and order, the "pick a
 * file" intent, and what a picked URI names (display name, file path, size).
 */
public final class MediaUtils {

    private MediaUtils() {
    }

    /** Visible folders. */
    public static final FileFilter DIR_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory() && !file.getName().startsWith(".");
        }
    };

    /** Visible files. */
    public static final FileFilter FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile() && !file.getName().startsWith(".");
        }
    };

    /** By name, ignoring case. */
    public static final Comparator<File> COMPARATOR = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            return a.getName().toLowerCase(Locale.US).compareTo(b.getName().toLowerCase(Locale.US));
        }
    };

    /** Lets the user pick openable content of the given MIME type ("image/*", ...). */
    public static Intent createContentIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** What a picked URI names: see {@link #toUriSource(Context, Uri)}. */
    public static UriSource resolveContent(Context context, Uri uri) {
        return toUriSource(context, uri);
    }

    /**
     * The display name, file path and size of a file or content URI; the parts the content
     * provider does not tell stay null (size -1).
     */
    public static UriSource toUriSource(Context context, Uri uri) {
        String name = null;
        String path = null;
        long size = -1;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            path = file.getAbsolutePath();
            name = file.getName();
            size = file.exists() ? file.length() : -1;
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = string(cursor, OpenableColumns.DISPLAY_NAME);
                    path = string(cursor, MediaStore.MediaColumns.DATA);
                    int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) size = cursor.getLong(sizeColumn);
                }
            } catch (RuntimeException e) {
                // a provider that refuses the query: the URI alone is still usable
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return new UriSource(uri, name, path, size);
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }
}
