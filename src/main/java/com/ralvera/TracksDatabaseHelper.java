package com.ralvera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The music app's former database ("tracks.db"): opened only to copy its media items and
 * storage entries into the client database (MediaMigration), then deleted. It never creates or
 * upgrades tables itself.
 */
public final class TracksDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "tracks.db";
    private static final int DATABASE_VERSION = 1;

    public TracksDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static boolean hasDatabase(Context context) {
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An absent legacy database is never created: hasDatabase is checked first.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The legacy schema is read as it is.
    }
}
