/*
 * Shows a loading indicator. FACTORY builds a LoadingFragment with the builder's arguments, and
 * show makes progressView visible.
 */
package com.ralvera;

import android.view.View;

public class LoadingBaseFragment extends BaseActivityFragment {

    public static final ValueSupplier<LoadingBaseFragment> FACTORY = new ValueSupplier<LoadingBaseFragment>() {
        @Override
        public final LoadingBaseFragment compute() {
            LoadingFragment.Builder builder = LoadingFragment.newBuilder();
            LoadingFragment fragment = new LoadingFragment();
            fragment.setArguments(builder.args());
            return fragment;
        }
    };

    protected View progressView;

    public final void show() {
        // Requires progressView to be assigned first, which the subclass does while binding its
        // view.
        ViewUtils.setVisibleOrGone(progressView, true);
    }

}
