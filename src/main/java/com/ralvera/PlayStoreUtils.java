package com.ralvera;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PlayStoreUtils {
    private PlayStoreUtils() {
    }

    public static boolean hasPlayStore(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
