/*
 * Subclass of AboutActivity that does the annotation wiring. onCreate sets the about layout, and
 * every setContentView overload then calls notifyViewChanged on this activity's notifier;
 * onViewChanged forwards to initialize, and the home menu item is routed to homeClicked.
 * IntentBuilder_ builds an Intent aimed at this class from a context, a platform fragment or a
 * support fragment, and starts it, with or without a request code.
 */
package com.ralvera.android.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class AboutActivity_
    extends AboutActivity
    implements ViewFinder, InjectionTarget
{

    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While init_ and super.onCreate run, the static current notifier is this instance's own;
        // the previous notifier is restored afterwards.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
        // The layout is set only after the notifier is restored, and the override below then fires
        // notifyViewChanged.
        setContentView(R.layout.activity_about);
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AboutActivity_.IntentBuilder_ intent(Context context) {
        return new AboutActivity_.IntentBuilder_(context);
    }

    public static AboutActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new AboutActivity_.IntentBuilder_(fragment);
    }

    public static AboutActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AboutActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance; only items it does not handle reach the home
        // check, and any other id returns false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                this.homeClicked();
                return true;
        }
        return false;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        initialize();
    }

    /**
     * Each builder has exactly one source; for the fragment constructors the context is the
     * fragment's activity.
     */
    public static class IntentBuilder_ {

        private Fragment fragment_;
        private Context context_;
        private final Intent intent_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, AboutActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, AboutActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, AboutActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public AboutActivity_.IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set earlier rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            // Always starts through the context, even when the builder was made from a fragment,
            // so no result is requested.
            context_.startActivity(intent_);
        }

        /**
         * A support fragment is preferred, then a platform fragment, so the result reaches that
         * fragment. A context that is not an Activity falls back to a plain start, and the request
         * code is dropped.
         */
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent_, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent_, requestCode);
                } else {
                    if (context_ instanceof Activity) {
                        ((Activity) context_).startActivityForResult(intent_, requestCode);
                    } else {
                        context_.startActivity(intent_);
                    }
                }
            }
        }

    }

}
