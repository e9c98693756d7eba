/*
 * Base for Guava suppliers that need an Android Context. The constructor passes the context
 * through Validate.notNull, which throws on null, so getContext never returns null.
 */
package com.ralvera.android.utils;

import android.content.Context;

import com.google.common.base.Supplier;

import org.apache.commons.lang3.Validate;

public abstract class SupplierWithContext<T> implements Supplier<T> {
    private final Context context;


    public SupplierWithContext(Context context) {
        this.context = Validate.notNull(context);
    }


    public Context getContext() {
        return context;
    }
}
