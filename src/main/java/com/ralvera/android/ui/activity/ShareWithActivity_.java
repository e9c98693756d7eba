package com.ralvera.android.ui.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import com.ralvera.android.app.MixPanel.Event;
import com.ralvera.android.ui.fragment.ContactsFragment.ViewType;
import com.ralvera.client.media.MediaItem;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.ralvera.android.R;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;

public final class ShareWithActivity_
    extends ShareWithActivity
    implements ViewFinder, InjectionTarget
{
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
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
            if (extras_.containsKey(SCREEN_TYPE_EXTRA)) {
                source = (Event.SongStartedFrom) extras_.getSerializable(SCREEN_TYPE_EXTRA);
            }
            if (extras_.containsKey(VIEW_TYPE_EXTRA)) {
                type = (ViewType) extras_.getSerializable(VIEW_TYPE_EXTRA);
            }
            if (extras_.containsKey(TUNES_TRACK_LIST_EXTRA)) {
                tunesTrackList = (List<MediaItem>) extras_.getSerializable(TUNES_TRACK_LIST_EXTRA);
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

    public static ShareWithActivity_.IntentBuilder_ intent(Context context) {
        return new ShareWithActivity_.IntentBuilder_(context);
    }

    public static ShareWithActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ShareWithActivity_.IntentBuilder_(fragment);
    }

    public static class IntentBuilder_ {

        private Fragment fragment_;
        private final Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ShareWithActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, ShareWithActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public ShareWithActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public ShareWithActivity_.IntentBuilder_ source(Event.SongStartedFrom source) {
            intent_.putExtra(SCREEN_TYPE_EXTRA, source);
            return this;
        }

        public ShareWithActivity_.IntentBuilder_ type(ViewType type) {
            intent_.putExtra(VIEW_TYPE_EXTRA, type);
            return this;
        }

        public ShareWithActivity_.IntentBuilder_ tunesTrackList(List<MediaItem> tunesTrackList) {
            intent_.putExtra(TUNES_TRACK_LIST_EXTRA, (Serializable) new ArrayList<MediaItem>(tunesTrackList));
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
