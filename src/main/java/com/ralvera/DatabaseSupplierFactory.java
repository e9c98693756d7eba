/*
 * Maps a directory to a memoized supplier of its connection source, so the database opens on the
 * first get and the same source is returned afterwards; separate apply calls yield independent
 * suppliers, even for one directory.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Suppliers;

import java.io.File;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.j256.ormlite.support.ConnectionSource;

public final class DatabaseSupplierFactory implements Function<File, Supplier<ConnectionSource>> {
	private final Context context;

	public DatabaseSupplierFactory( Context context){
		this.context = context;
	}

	@Override
	public Supplier<ConnectionSource> apply(File scope){
		return Suppliers.memoize(new DatabaseSupplier(context, scope));
	}
}
