/*
 * Supplies the Activity a platform Fragment is attached to, read anew on each get, so it yields
 * null while the fragment is detached.
 */
package com.ralvera;

import android.app.Activity;
import android.app.Fragment;
import com.google.common.base.Supplier;

public final class FragmentActivitySupplier implements Supplier<Activity> {

    final Fragment fragment;

    public FragmentActivitySupplier(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Activity get() {
        return fragment.getActivity();
    }
}
