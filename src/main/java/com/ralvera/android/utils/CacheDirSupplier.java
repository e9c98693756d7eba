/*
 * Supplies the app's cache directory, preferring external storage and falling back to internal
 * storage when no external cache directory is returned. withContext memoises the supplier, so the
 * lookup runs only on the first get.
 */
package com.ralvera.android.utils;

import android.content.Context;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;

public class CacheDirSupplier extends SupplierWithContext<File> {

    protected CacheDirSupplier(Context context) {
        super(context);
    }

    public static Supplier<File> withContext(Context context) {
        return Suppliers.memoize(new CacheDirSupplier(context));
    }

    @Override
    public File get() {
        Context context = getContext();
        File storageDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available.
        if (storageDir == null)
            storageDir = context.getCacheDir();

        return storageDir;
    }

}
