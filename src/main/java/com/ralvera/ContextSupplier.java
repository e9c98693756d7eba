/*
 * Wraps one Context as a Guava Supplier that returns that same instance on every get. It keeps a
 * strong reference to the context.
 */
package com.ralvera;

import android.content.Context;
import com.google.common.base.Supplier;

public final class ContextSupplier implements Supplier<Context> {

    private final Context context;

    private ContextSupplier(Context context) {
        this.context = context;
    }

    public static ContextSupplier create(Context context) {
        return new ContextSupplier(context);
    }

    @Override
    public Context get() {
        return context;
    }
}
