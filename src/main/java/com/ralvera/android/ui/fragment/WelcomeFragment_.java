/*
 * Supplies WelcomeFragment's layout and click binding with the same lifecycle steps as the
 * register screen's subclass. The notifier is installed around onCreate, fragment_welcome is
 * inflated unless the superclass returns a view, and onViewCreated fires the notifier.
 * onViewChanged then gives the terms view and the accept button click listeners that call
 * termsOfServiceClicked and acceptClicked. builder() creates instances with an empty argument
 * bundle.
 */
package com.ralvera.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class WelcomeFragment_ extends WelcomeFragment
    implements ViewFinder, InjectionTarget {

    private View contentView_;
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Null until onCreateView sets the content view, so earlier lookups find nothing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_welcome, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static WelcomeFragment_.FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        {
            // A view missing from the layout is skipped, leaving that action unbound instead of
            // failing.
            View view = hasViews.findViewById(R.id.terms_of_service_view);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WelcomeFragment_.this.termsOfServiceClicked();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.accept_button);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WelcomeFragment_.this.acceptClicked();
                    }
                });
            }
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Returns the subclass typed as WelcomeFragment, so both click bindings are in place once
         * its view is created.
         */
        public WelcomeFragment build() {
            WelcomeFragment_ fragment_ = new WelcomeFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
