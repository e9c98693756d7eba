/*
 * Supplier whose get() passes whatever the public context field holds at that moment, with the
 * provider, to VideoRendererFactory.create.
 */
package com.ralvera;

import android.content.Context;

import com.google.common.base.Supplier;

public final class ContextSupplier2 implements Supplier {
    private final Provider provider;
    public Context context;

    public ContextSupplier2(Provider provider) {
        this.provider = provider;
    }

    @Override
    public final Object get() {
        return VideoRendererFactory.create(context, provider);
    }
}
