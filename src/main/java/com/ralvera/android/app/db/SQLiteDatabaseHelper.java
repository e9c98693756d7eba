/*
 * ORMLite SQLite open helper for a database file named data.db inside a given directory, at schema
 * version 1. Its create and upgrade hooks do nothing, so opening the file through this helper
 * creates no tables.
 */
package com.ralvera.android.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvera.utils.CodeStyle;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLiteDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "data.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, and that method
     * is empty.
     */
    public static final int DATABASE_VERSION = 1;

    private final static Logger log = LoggerFactory.getLogger(SQLiteDatabaseHelper.class);

     public SQLiteDatabaseHelper(Context context) {
        // new File("") has the process working directory as its absolute path, so the database
        // path becomes that directory plus the separator plus data.db.
        this(context, new File(""));
    }

    public SQLiteDatabaseHelper(Context context, File databaseDirectory) {
        // The full absolute path is passed as the database name, so the file is placed in
        // databaseDirectory.
        super(context, databaseDirectory.getAbsolutePath() + File.separator + DATABASE_NAME, null,
                DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // Intentionally empty
        CodeStyle.noop();
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        // Intentionally empty
        CodeStyle.noop();
    }
}
