/*
 * Wires FeedActivity to its layout and launch intent. onCreate reads the genre extra, then
 * registers view injection so that setContentView calls onViewChanged. That binds the view fields
 * and the feed fragment, hooks the clear and apply buttons, and finally runs setupToolbar. The
 * genre must be read before that point because setupToolbar colors the bars from it. Movie manager
 * updates are posted to the main thread before the parent handles them, and IntentBuilder starts
 * the activity with an optional genre.
 */
package com.ralvera.android.ui.movie.activity;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.SdkVersionHelper;
import android.support.v4.app.ActivityCompat;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.ralvera.InjectionTarget;
import com.ralvera.MovieFeedFragment;
import com.ralvera.MovieManager;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.ui.movie.GenreSelection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FeedActivity_
        extends FeedActivity
        implements ViewFinder, InjectionTarget {

    private static final Logger log = LoggerFactory.getLogger(FeedActivity_.class);

    private final ViewInjector injector = new ViewInjector();
    /**
     * Bound to the main looper, so the UI work in handleUpdate runs on the main thread whatever
     * thread sent the update.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static FeedActivity_.IntentBuilder createIntent(Context pContext) {
        return new FeedActivity_.IntentBuilder(pContext);
    }

    /**
     * Leaves genre unchanged when the intent has no extras or no genreSelection key.
     */
    private void readGenreExtra() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("genreSelection")) {
                this.genre = ((GenreSelection) extras.getSerializable("genreSelection"));
            }
        }
    }

    @Override
    public final void handleUpdate(final MovieManager what) {
        // Posted, so views are touched only on the main thread and after the current call returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FeedActivity_.super.handleUpdate(what);
            }
        });
    }

    @Override
    public final void onViewChanged(final ViewFinder pFinder) {
        this.filterList = (ExpandableListView) pFinder.findViewById(R.id.filter_list);
        this.drawerFrame = pFinder.findViewById(R.id.drawer_frame);
        this.appBarLayout = (AppBarLayout) pFinder.findViewById(R.id.appbar_layout);
        this.drawerLayout = (DrawerLayout) pFinder.findViewById(R.id.drawer_layout);
        this.toolbar = (Toolbar) pFinder.findViewById(R.id.toolbar);
        this.filterTitle = pFinder.findViewById(R.id.filter_title);
        // Looked up by id in the support fragment manager; setupToolbar below needs it non-null.
        this.feedFragment = (MovieFeedFragment) getSupportFragmentManager().findFragmentById(R.id.feed_fragment);

        View clearView = pFinder.findViewById(R.id.clear_filter_view);
        // Both buttons are optional; a layout lacking either view simply gets no handler for it.
        if (clearView != null) {
            clearView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View pView) {
                    FeedActivity_.this.onClearClicked();
                }
            });
        }

        View applyView = pFinder.findViewById(R.id.apply_filter);
        if (applyView != null) {
            applyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    FeedActivity_.this.applyFilters();
                }
            });
        }

        // Runs last because it depends on every field bound above.
        setupToolbar();
    }

    @Override
    public final void onCreate(final Bundle pSaved) {
        // This activity's injector is made current while super.onCreate runs, and the previous one
        // returned here is put back afterwards.
        final ViewInjector parent = ViewInjector.replaceNotifier(this.injector);
        ViewInjector.registerOnViewChangedListener(this);

        this.readGenreExtra();

        super.onCreate(pSaved);

        ViewInjector.replaceNotifier(parent);
        // Called after the notifier is restored; the override below notifies this activity's own
        // injector, which triggers onViewChanged.
        setContentView(R.layout.activity_feed);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu pMenu) {
        // Inflates the menu before FeedActivity looks up menu_search in it.
        getMenuInflater().inflate(R.menu.activity_feed, pMenu);
        return super.onCreateOptionsMenu(pMenu);
    }

    @Override
    public final boolean onKeyDown(int key, final KeyEvent pEvent) {
        // Before API 5 the platform did not call onBackPressed, so a first press of key code 4
        // (KEYCODE_BACK) is routed to it by hand.
        if (SdkVersionHelper.getSdkInt() < 5) {
            if (key == 4 && pEvent.getRepeatCount() == 0) {
                onBackPressed();
            }
        }

        return super.onKeyDown(key, pEvent);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem pItem) {
        // Handled items return true; all others go to the parent.
        int id = pItem.getItemId();
        if (id == R.id.menu_search) {
            showSearch();
        } else if (id == R.id.menu_watch_list) {
            navigator.navigateToWatchList();
        } else if (id == R.id.menu_filter) {
            openFilterDrawer();
        } else {
            return super.onOptionsItemSelected(pItem);
        }

        return true;
    }

    @Override
    public final void setContentView(int pId) {
        super.setContentView(pId);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View pView) {
        super.setContentView(pView);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View pView, ViewGroup.LayoutParams params) {
        super.setContentView(pView, params);
        this.injector.notifyViewChanged(this);
    }

    @Override
    public final void setIntent(Intent intent) {
        super.setIntent(intent);
        // Keeps genre in step with the intent that getIntent now returns.
        this.readGenreExtra();
    }

    public static final class IntentBuilder
            extends ActivityIntentBuilder<FeedActivity_.IntentBuilder> {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, FeedActivity_.class);
        }

        public final FeedActivity_.IntentBuilder withGenreSelection(GenreSelection selection) {
            // Stores the selection as a serializable extra under the key that readGenreExtra
            // reads.
            return super.extra("genreSelection", selection);
        }

        @Override
        public final void startForResult(int requestCode) {
            // The launch target is chosen in this order: support fragment, framework fragment,
            // activity, then plain context; the last cannot return a result. Launch options are
            // passed only from API 16, where those overloads exist.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else if (this.fragment != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    this.fragment.startActivityForResult(this.intent, requestCode);
                }
            } else if (this.context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) this.context, this.intent, requestCode, this.lastOptions);
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    this.context.startActivity(this.intent, this.lastOptions);
                } else {
                    this.context.startActivity(this.intent);
                }
            }
        }
    }

}
