package com.ralvera.android.utils;

import android.content.Context;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;

/**
 * A named directory under the app's files directory, made on first use. Memoized.
 */
public class FilesDirSupplier extends SupplierWithContext<File> {

    private final String name;

    protected FilesDirSupplier(String name, Context context) {
        super(context);
        this.name = name;
    }

    public static Supplier<File> of(String name, Context context) {
        return Suppliers.memoize(new FilesDirSupplier(name, context));
    }

    @Override
    public File get() {
        File dir = new File(getContext().getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

}
