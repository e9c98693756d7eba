/*
 * Supplies an ORMLite connection source over data.db in a fixed directory; each get opens a new
 * DataDatabase, so a shared source needs memoizing by the caller.
 */
package com.ralvera;

import android.content.Context;

import java.io.File;
import com.google.common.base.Supplier;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.android.AndroidConnectionSource;

public final class DatabaseSupplier implements Supplier<ConnectionSource> {
	private final File dir;
	private final Context context;

	public DatabaseSupplier( Context context, File dir){
		this.context = context;
		this.dir = dir;
	}

	@Override
	public ConnectionSource get(){
		return new AndroidConnectionSource(new DataDatabase(context, dir));
	}
}
