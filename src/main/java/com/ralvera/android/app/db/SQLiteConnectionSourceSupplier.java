/*
 * On every get(), creates a new AndroidConnectionSource over a new SQLiteDatabaseHelper for the
 * stored directory. It does no caching, so callers that need a single shared source, such as
 * SQLiteConnectionFactory, wrap it in a memoizing supplier.
 */
package com.ralvera.android.app.db;

import android.content.Context;

import com.google.common.base.Supplier;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;

public final class SQLiteConnectionSourceSupplier implements Supplier<ConnectionSource> {

    private final File databaseDirectory;
    private final Context context;


    @Override
    public ConnectionSource get() {
        return new AndroidConnectionSource(
                new SQLiteDatabaseHelper(context, databaseDirectory)
        );
    }


    public SQLiteConnectionSourceSupplier(
            Context context,
            File databaseDirectory
    ) {

        this.context = context;
        this.databaseDirectory = databaseDirectory;
    }

}
