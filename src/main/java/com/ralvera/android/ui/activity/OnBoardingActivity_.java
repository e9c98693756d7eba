/*
 * Subclass of OnBoardingActivity that adds view binding and intent building. During its onCreate
 * it installs its own ViewInjector as the current notifier and registers itself as a view-change
 * listener. It then sets the onboarding layout, and every setContentView variant triggers
 * onViewChanged to fill in loginProgress and content. IntentBuilder_ builds an explicit intent for
 * this class from a context, a platform fragment or a support fragment, and starts it with or
 * without a result.
 */
package com.ralvera.android.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class OnBoardingActivity_
    extends OnBoardingActivity
    implements ViewFinder, InjectionTarget
{

    /**
     * Per-instance notifier. It is only the active one while the parent onCreate runs, and
     * setContentView calls it directly.
     */
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after the parent onCreate, so other activities are not
        // given this instance's notifier.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
        // The layout is set only after the parent onCreate, so loginProgress and content stay null
        // until this line runs.
        setContentView(R.layout.activity_onboarding);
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

    public static OnBoardingActivity_.IntentBuilder_ intent(Context context) {
        return new OnBoardingActivity_.IntentBuilder_(context);
    }

    public static OnBoardingActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new OnBoardingActivity_.IntentBuilder_(fragment);
    }

    public static OnBoardingActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OnBoardingActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below SDK 5 the platform does not route Back to onBackPressed, so the first key-down of
        // Back does it here. The event still goes on to super.
        if ((SdkVersionHelper.getSdkInt()< 5)&&(keyCode == KeyEvent.KEYCODE_BACK)&&(event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        // Runs after each content view change; the views are looked up again each time.
        loginProgress = ((ViewGroup) hasViews.findViewById(R.id.login_progress));
        content = ((ViewGroup) hasViews.findViewById(R.id.content));
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context_, OnBoardingActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            // The context is the fragment's activity, so the fragment must already be attached
            // when the builder is created.
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, OnBoardingActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            fragmentSupport_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, OnBoardingActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public OnBoardingActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        /**
         * Tries to start with a result from the support fragment first, then the platform
         * fragment, then an Activity context. A plain non-activity context starts without a
         * result, and requestCode is then not used.
         */
        public void startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent_, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent_, requestCode);
                } else {
                    if (context_ instanceof Activity) {
                        Activity activity = ((Activity) context_);
                        activity.startActivityForResult(intent_, requestCode);
                    } else {
                        context_.startActivity(intent_);
                    }
                }
            }
        }

    }

}
