package com.ralvera;

import android.content.Context;

import java.io.File;
import com.google.common.base.Supplier;

/**
 * Each get opens a new connection to "data.db" in the given directory.
 */
public final class DatabaseSupplier implements Supplier<Connection> {
	private final File dir;
	private final Context context;

	public DatabaseSupplier( Context context, File dir){
		this.context = context;
		this.dir = dir;
	}

	@Override
	public Connection get(){
		return new SqliteConnection(new DataDatabase(context, dir));
	}
}
