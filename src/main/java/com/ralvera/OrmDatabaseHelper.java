package com.ralvera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

/**
 * An ORMLite SQLite helper for a database file at the given path; a new database gets its tables
 * from createTables().
 */
public abstract class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    protected OrmDatabaseHelper(Context context, String databasePath, int version) {
        super(context, databasePath, null, version);
    }

    public abstract void createTables();

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        createTables();
    }
}
