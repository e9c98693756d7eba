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

public final class PlaylistActivity_
    extends PlaylistActivity
    implements ViewFinder, InjectionTarget
{
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        ViewInjector.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_legacy_youtube);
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
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        list = ((com.ralvera.android.ui.widget.base.EndlessListView) hasViews.findViewById(R.id.list));
        loadingList = ((com.ralvera.android.ui.widget.EndlessLoadingListView) hasViews.findViewById(R.id.loadingList));
        actionButton = ((android.widget.Button) hasViews.findViewById(R.id.action_button));
        parentLayout = ((android.widget.RelativeLayout) hasViews.findViewById(R.id.parent_layout));
        {
            View view = hasViews.findViewById(R.id.action_button);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlaylistActivity_.this.onActionClick();
                    }
                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.try_again);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PlaylistActivity_.this.onTryAgainClick();
                    }
                });
            }
        }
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

    public static PlaylistActivity_.IntentBuilder_ intent(Context context) {
        return new PlaylistActivity_.IntentBuilder_(context);
    }

    public static PlaylistActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PlaylistActivity_.IntentBuilder_(fragment);
    }

    public static class IntentBuilder_ {

        private Fragment fragment_;
        private final Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, PlaylistActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            fragment_ = fragment;
            context_ = fragment.getActivity();
            intent_ = new Intent(context_, PlaylistActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public PlaylistActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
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
