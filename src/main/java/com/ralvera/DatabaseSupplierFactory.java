package com.ralvera;

import android.content.Context;

import com.google.common.base.Suppliers;

import java.io.File;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

/**
 * Maps a scope directory to a supplier of connections to that directory's database.
 */
public final class DatabaseSupplierFactory implements Function<File, Supplier<Connection>> {
	private final Context context;

	public DatabaseSupplierFactory( Context context){
		this.context = context;
	}

	@Override
	public Supplier<Connection> apply(File scope){
		return Suppliers.memoize(new DatabaseSupplier(context, scope));
	}
}
