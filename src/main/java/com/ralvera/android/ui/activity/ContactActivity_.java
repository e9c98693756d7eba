package com.ralvera.android.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class ContactActivity_
    extends ContactActivity
    implements ViewFinder, InjectionTarget
{
    public static final String ACCOUNTID_EXTRA = "com.ralvera.android.accID";
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_contact);
    }

    private void init_(Bundle savedInstanceState) {
        ViewInjector.registerOnViewChangedListener(this);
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
            if (extras_.containsKey(ACCOUNTID_EXTRA)) {
                accountID = extras_.getLong(ACCOUNTID_EXTRA);
            }
            if (extras_.containsKey(IDENTIFIERS_EXTRA)) {
                identifiers = extras_.getStringArray(IDENTIFIERS_EXTRA);
            }
            if (extras_.containsKey(TYPE_EXTRA)) {
                type = (ContactActivity.Type) extras_.getSerializable(TYPE_EXTRA);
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

    public static ContactActivity_.IntentBuilder_ intent(Context context) {
        return new ContactActivity_.IntentBuilder_(context);
    }

    public static ContactActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ContactActivity_.IntentBuilder_(fragment);
    }

    public static class IntentBuilder_ {

        private Fragment fragment_;
        private final Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ContactActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, ContactActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public ContactActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public ContactActivity_.IntentBuilder_ accountID(long accountID) {
            intent_.putExtra(ACCOUNTID_EXTRA, accountID);
            return this;
        }

        public ContactActivity_.IntentBuilder_ identifiers(String[] identifiers) {
            intent_.putExtra(IDENTIFIERS_EXTRA, identifiers);
            return this;
        }

        public ContactActivity_.IntentBuilder_ type(ContactActivity.Type type) {
            intent_.putExtra(TYPE_EXTRA, type);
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
