/*
 * Maps a database directory to a lazily built ORMLite connection source. Suppliers.memoize wraps a
 * SQLiteConnectionSourceSupplier, so the AndroidConnectionSource is created on the first get() and
 * reused afterwards.
 */
package com.ralvera.android.app.db;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;

public class SQLiteConnectionFactory implements Function<File, Supplier<ConnectionSource>> {

    private final Context context;


    @Override
    public Supplier<ConnectionSource> apply(File databaseDirectory) {
        // Each apply call makes a new memoized supplier, so two calls for the same directory yield
        // separate connection sources.
        return Suppliers.memoize(
                new SQLiteConnectionSourceSupplier(context, databaseDirectory)
        );
    }


    private SQLiteConnectionFactory(Context context) {
        this.context = context;
    }

    public static SQLiteConnectionFactory withContext(Context context) {
        return new SQLiteConnectionFactory(context);
    }

}
