package com.ralvera;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.common.base.Optional;
import com.ralvera.android.ui.util.activity.WiperActivity;

/**
 * Support fragment that reaches its host activity and the host's navigator.
 */
public class BaseActivityFragment extends Fragment {

    public final Optional<FragmentActivity> getActivityOptional() {
        return Optional.fromNullable(getActivity());
    }

    public final ChatMapNavigator getNavigator() {
        final FragmentActivity activity = getActivity();
        return activity instanceof WiperActivity ? ((WiperActivity) activity).navigator : new ChatMapNavigator(activity);
    }
}
