package com.ralvera;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size, which bounds the bitmaps that are decoded for it.
 */
public final class StorageFactory {
    private StorageFactory() {
    }

    public static DisplayMetrics getDisplayMetrics(final Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static Size toScreenSize(final DisplayMetrics metrics) {
        return Size.of(metrics.widthPixels, metrics.heightPixels);
    }
}
