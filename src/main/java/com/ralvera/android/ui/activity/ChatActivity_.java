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

public final class ChatActivity_
    extends ChatActivity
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
            if (extras_.containsKey(ACCOUNT_ID_EXTRA)) {
                accountID = extras_.getLong(ACCOUNT_ID_EXTRA);
            }
            if (extras_.containsKey(SOCIAL_ID_EXTRA)) {
                socialID = extras_.getString(SOCIAL_ID_EXTRA);
            }
            if (extras_.containsKey(MESSAGE_ID_EXTRA)) {
                messageID = extras_.getString(MESSAGE_ID_EXTRA);
            }
            if (extras_.containsKey(SHOW_KEYBOARD_EXTRA)) {
                showKeyboard = extras_.getBoolean(SHOW_KEYBOARD_EXTRA);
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

    public static ChatActivity_.IntentBuilder_ intent(Context context) {
        return new ChatActivity_.IntentBuilder_(context);
    }

    public static ChatActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ChatActivity_.IntentBuilder_(fragment);
    }

    public static class IntentBuilder_ {

        private Fragment fragment_;
        private final Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ChatActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, ChatActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public ChatActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public ChatActivity_.IntentBuilder_ accountID(long accountID) {
            intent_.putExtra(ACCOUNT_ID_EXTRA, accountID);
            return this;
        }

        public ChatActivity_.IntentBuilder_ socialID(String socialID) {
            intent_.putExtra(SOCIAL_ID_EXTRA, socialID);
            return this;
        }

        public ChatActivity_.IntentBuilder_ messageID(String messageID) {
            intent_.putExtra(MESSAGE_ID_EXTRA, messageID);
            return this;
        }

        public ChatActivity_.IntentBuilder_ showKeyboard(boolean showKeyboard) {
            intent_.putExtra(SHOW_KEYBOARD_EXTRA, showKeyboard);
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
