package com.ralvera;

import android.app.Activity;
import android.app.Fragment;

/**
 * Returns null while the fragment is detached.
 */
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
