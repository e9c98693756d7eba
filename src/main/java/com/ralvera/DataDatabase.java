/*
 * Opens a database file named data.db inside the given directory at schema version 1; its
 * overrides for table creation and upgrade are both empty.
 */
package com.ralvera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.j256.ormlite.support.ConnectionSource;

public class DataDatabase extends OrmDatabaseHelper {

	private static final Logger log = LoggerFactory.getLogger(DataDatabase.class);

	public DataDatabase(Context context, File dir){
		super(context, dir.getAbsolutePath() + File.separator + "data.db", 1);
	}

	@Override
	public final void createTables(){
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, ConnectionSource connection, int oldVersion, int newVersion){
	}
}
