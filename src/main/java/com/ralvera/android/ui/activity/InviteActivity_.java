package com.ralvera.android.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ralvera.android.R;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class InviteActivity_
    extends InviteActivity
    implements ViewFinder, InjectionTarget
{
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_legacy_content);
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        injectExtras_();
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

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(SCREEN_TYPE_EXTRA)) {
                source = (com.ralvera.android.app.MixPanel.Event.InvitationSource) extras_.getSerializable(SCREEN_TYPE_EXTRA);
            }
            if (extras_.containsKey(VIEW_TYPE_EXTRA)) {
                type = (com.ralvera.android.ui.fragment.ContactsFragment.ViewType) extras_.getSerializable(VIEW_TYPE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        content = ((ViewGroup) hasViews.findViewById(R.id.content));
        initialize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            homeClicked();
            return true;
        }
        return false;
    }

    public static InviteActivity_.IntentBuilder_ intent(Context context) {
        return new InviteActivity_.IntentBuilder_(context);
    }

    public static InviteActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new InviteActivity_.IntentBuilder_(fragment);
    }

    public static class IntentBuilder_ {

        private Fragment fragment_;
        private final Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, InviteActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, InviteActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public InviteActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public InviteActivity_.IntentBuilder_ source(com.ralvera.android.app.MixPanel.Event.InvitationSource source) {
            intent_.putExtra(SCREEN_TYPE_EXTRA, source);
            return this;
        }

        public InviteActivity_.IntentBuilder_ type(com.ralvera.android.ui.fragment.ContactsFragment.ViewType type) {
            intent_.putExtra(VIEW_TYPE_EXTRA, type);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            if (fragment_ != null) {
                fragment_.startActivityForResult(intent_, requestCode);
            } else if (context_ instanceof android.app.Activity) {
                ((android.app.Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }
    }
}
