/*
 * Binds the player screen's views from its layout into the parent's fields, adds its options menu
 * and handles the share, favorite and home items. onCreate registers the activity with a private
 * ViewInjector swapped in around super.onCreate, then sets the layout. Each setContentView
 * overload notifies that injector, which calls back onViewChanged to assign the fields.
 * IntentBuilder starts this activity from a context, a fragment or a support fragment.
 */
package com.ralvera.android.ui.music;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.SdkVersionHelper;
import android.support.v4.app.ActivityCompat;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.music.view.ExpandedMediaPlayer;
import com.ralvera.InjectionTarget;
import com.ralvera.OptionalUtils;
import com.ralvera.PlayerTrackingController;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.client.media.MediaItem;

import java.util.ArrayList;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExpandedPlayerActivity_
        extends ExpandedPlayerActivity implements ViewFinder, InjectionTarget {
    private static final Logger LOG = LoggerFactory.getLogger(ExpandedPlayerActivity_.class);

    /**
     * Private notifier holding this activity's registration; only setContentView triggers it.
     */
    private final ViewInjector notifier = new ViewInjector();

    /**
     * Entry point for launching the screen; the returned builder targets ExpandedPlayerActivity_.
     */
    public static IntentBuilder builder(Context context) {
        return new IntentBuilder(context);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        expandedPlayer = (ExpandedMediaPlayer) finder.findViewById(R.id.expanded_player);
        spinner = (ProgressBar) finder.findViewById(R.id.spinner);
        parentLayout = (RelativeLayout) finder.findViewById(R.id.parent_layout);
        videoSurface = (ViewGroup) finder.findViewById(R.id.video_surface);
        divider = finder.findViewById(R.id.divider);
        overlayPlayer = (ExpandedMediaPlayer) finder.findViewById(R.id.overlay_player);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Registration goes to the current notifier, so the private one is swapped in for the
        // registration and super.onCreate, then the former one restored.
        ViewInjector formerNotifier = ViewInjector.replaceNotifier(notifier);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        super.onCreate(bundle);
        ViewInjector.replaceNotifier(formerNotifier);

        // The layout is set after super.onCreate, so the view fields are assigned before onResume
        // and updateLayout read them.
        setContentView(R.layout.activity_expanded_player);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_expanded_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // On platform levels below 5 an unrepeated back key press (key code 4) calls
        // onBackPressed; the event is still passed to super afterwards.
        if (SdkVersionHelper.getSdkInt() < 5 && keyCode == 4 && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                // Shares a one-element list holding the current item; with no player or no current
                // item nothing starts, yet the item counts as handled.
                if (player.isPresent()) {
                    for (ImmutablePair<PlayerTrackingController, MediaItem> pair : OptionalUtils.zipOptionals(player, player.get().getCurrentItem()).asSet()) {
                        ArrayList<MediaItem> mediaItems = new ArrayList<>();
                        mediaItems.add(pair.right);
                        ShareMediaWithActivity.start(this, Properties.SongStartedFrom.FROM_FULL_SCREEN_PLAYER, mediaItems);
                    }
                }
                return true;
            case R.id.menu_favorite:
                toggleFavorite();
                return true;
            case android.R.id.home:
                // The home button closes the screen instead of navigating up.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void setContentView(int layoutResID) {
        // Every overload notifies after the content is set, so the fields are rebound whichever
        // overload is used.
        super.setContentView(layoutResID);
        notifier.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        notifier.notifyViewChanged((ViewFinder) this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.notifyViewChanged((ViewFinder) this);
    }

    /**
     * startForResult picks the launcher in order: support fragment, fragment, an Activity context,
     * then a plain context.
     */
    public static final class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {

        private Fragment fragment;

        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, ExpandedPlayerActivity_.class);
        }

        @Override
        public final void startForResult(int requestCode) {
            if (supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                // Launch options are passed to a fragment only from Jelly Bean on; older versions
                // start without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            } else {
                // A context that is not an Activity cannot receive a result, so this branch starts
                // the activity without the request code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(intent, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }

}
