/*
 * Shows the progress layout. onCreateView inflates it when the superclass supplies no view and
 * keeps the root so findViewById can search it. builder().build() creates instances with an empty
 * argument Bundle.
 */
package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class ProgressFragment_
        extends ProgressFragment
        implements ViewFinder
{
    private View contentView_;

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in and restored around onCreate, but init_ registers no
        // listener, and this class has no onViewChanged to bind views.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // ProgressFragment adds no onCreateView, so the platform default of null leads here every
        // time.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_progress, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hands the fragment, as a ViewFinder, to its notifier once the view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProgressFragment_.FragmentBuilder_ builder() {
        return new ProgressFragment_.FragmentBuilder_();
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ProgressFragment build() {
            ProgressFragment_ fragment_ = new ProgressFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
