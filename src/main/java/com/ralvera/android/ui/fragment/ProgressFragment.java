/*
 * Creates a progress fragment through create, which returns a ProgressFragment_ that inflates the
 * progress layout.
 */
package com.ralvera.android.ui.fragment;

import android.app.Fragment;

public class ProgressFragment extends Fragment {

    public static ProgressFragment create() {
        return ProgressFragment_.builder().build();
    }

}
