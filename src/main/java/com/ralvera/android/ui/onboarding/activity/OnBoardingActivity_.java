/*
 * Concrete onboarding activity that sets up view-change notification around creation, installs the
 * onboarding layout, maps Home and the legacy back key to onBackPressed, and offers an intent
 * builder that launches it. In onCreate its own ViewInjector is swapped in as the static notifier
 * while super.onCreate runs, then the previous notifier is put back, and only then is the layout
 * set. Each setContentView overload passes the activity to injectorState.notifyViewChanged, and
 * onViewChanged reacts to a view change by calling startOnBoarding.
 */
package com.ralvera.android.ui.onboarding.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.ActivityCompat;
import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.InjectionTarget;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public final class OnBoardingActivity_ extends OnBoardingActivity
        implements ViewFinder, InjectionTarget {
    private static final Logger logger = LoggerFactory.getLogger(OnBoardingActivity_.class);
    private final ViewInjector injectorState = new ViewInjector();

    public static OnBoardingIntentBuilder newBuilder(Context context) {
        return new OnBoardingIntentBuilder(context);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        startOnBoarding();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it replaced, so registration during super.onCreate
        // goes to this instance's injectorState, and restoring previous afterwards leaves the
        // static notifier as it was for other code.
        ViewInjector previous = ViewInjector.replaceNotifier(injectorState);
        ViewInjector.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previous);
        // The super call reaches OnBoardingStateActivity.setContentView, which finds the content
        // frame before the notification is sent, so the frame is known by the time startOnBoarding
        // runs.
        setContentView(R.layout.activity_onboarding);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API level 5 the back key is turned into onBackPressed by hand, only on its first
        // press (a repeat count of 0), and the event still goes on to super.onKeyDown.
        if (SdkVersionHelper.getSdkInt() < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                this.onBackPressed();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        final boolean returnValue;

        // The Home item acts as back and consumes the event; any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public final void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        injectorState.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(final View view) {
        super.setContentView(view);
        injectorState.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(final View view, final ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injectorState.notifyViewChanged(this);
    }

    /**
     * Builder whose startForResult picks the first available launcher: a support fragment, then a
     * platform fragment, then an Activity context, and otherwise a plain start.
     */
    public static final class OnBoardingIntentBuilder
            extends
            ActivityIntentBuilder<OnBoardingActivity_.OnBoardingIntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public OnBoardingIntentBuilder(final Context context) {
            super(context, OnBoardingActivity_.class);
        }

        @Override
        public final void startForResult(final int requestCode) {
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                // Launch options are passed to the platform fragment only on API 16 and up; older
                // levels start without them.
                if (Build.VERSION.SDK_INT >= 16) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                // A context that is not an Activity cannot receive a result, so requestCode is
                // dropped here and the activity is just started.
                if (Build.VERSION.SDK_INT >= 16) {
                    context.startActivity(intent, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }
}
