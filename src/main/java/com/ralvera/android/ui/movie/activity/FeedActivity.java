/*
 * Hosts a movie feed with a slide-out filter drawer: onResume gets the movie manager from the
 * session client, builds the filter adapter once, and observes the manager until onPause. Manager
 * updates reload the filter lists at once. The feed refresh is held in pendingFilterUpdate while
 * the drawer is open. Every drawer close reaches applyFilters through the drawer listener, which
 * refreshes the feed, collapses the groups and reports the selected filter groups to analytics.
 * Subclasses must assign the view fields and feedFragment before calling setupToolbar, which also
 * tints the bars from the chosen genre.
 */
package com.ralvera.android.ui.movie.activity;

import org.apache.commons.lang3.StringUtils;
import com.ralvera.PlayerTrackingController;
import com.ralvera.utils.observers.Observer;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.common.base.Optional;
import com.ralvera.AnalyticsEvents;
import com.ralvera.ChatMapNavigator;
import com.ralvera.MovieFeedFragment;
import com.ralvera.MovieFilterExpandableAdapter;
import com.ralvera.MovieManager;
import com.ralvera.OptionalUtils;
import com.ralvera.SearchBar;
import com.ralvera.SearchHandler;
import com.ralvera.ToggleCallback;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.movie.GenreSelection;
import com.ralvera.android.ui.movie.filter.FilterGroup;
import com.ralvera.android.ui.movie.view.MovieFilterFeedCountView;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.core.struct.TMoviePredicate;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedActivity extends WiperActivity implements MovieFilterFeedCountView.FeedCountListener, ToggleCallback, Observer<MovieManager> {
    private static final Logger log = LoggerFactory.getLogger(FeedActivity.class);

    protected GenreSelection genre;

    protected Toolbar toolbar;
    protected AppBarLayout appBarLayout;
    protected ExpandableListView filterList;
    protected DrawerLayout drawerLayout;
    protected View filterTitle;
    protected View drawerFrame;
    protected MovieFeedFragment feedFragment;

    private final FeedDrawerListener drawerListener = new FeedDrawerListener();

    /**
     * Set when a manager update arrives while the drawer is open; applyFilters clears it and
     * refreshes the feed once the drawer has closed.
     */
    private boolean pendingFilterUpdate;

    /**
     * These three stay absent until onResume has a session client; filterAdapter is dropped again
     * in onDestroy.
     */
    private Optional<MovieFilterExpandableAdapter> filterAdapter = Optional.absent();
    private Optional<SearchBar> searchController = Optional.absent();
    private Optional<MovieManager> filterState = Optional.absent();

    /**
     * Starts true, so a first onStateChanged(true) changes nothing; only a real change rewrites
     * the layout params.
     */
    private boolean scrollable = true;


    @Override
    public void handleUpdate(final MovieManager what) {
        log.debug("filter update handled");
        // Filter lists reload even while the drawer is open so its contents stay current; only the
        // feed refresh is deferred.
        for (MovieFilterExpandableAdapter pAdapter : filterAdapter.asSet()) {
            pAdapter.reloadFilters();
        }

        // Refreshing the feed behind an open drawer is postponed; applyFilters runs it after the
        // close.
        if (drawerLayout.isDrawerOpen(drawerFrame)) {
            pendingFilterUpdate = true;
            return;
        }

        if (feedFragment != null) {
            feedFragment.onFilterChanged();
        }
    }

    @Override
    public final void onStateChanged(final boolean scrollNeeded) {
        // update only if changed
        if (scrollable != scrollNeeded) {
            scrollable = scrollNeeded;

            log.debug("Toolbar scrollability is now {}", scrollNeeded);

            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            final CoordinatorLayout.LayoutParams appBarParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            // The CoordinatorLayout behavior is what lets the app bar react to scrolling; removing
            // it, together with zero flags, pins the toolbar in place.
            if (scrollNeeded) {
                appBarParams.setBehavior(new AppBarLayout.Behavior());
                // scroll | enterAlways
                params.setScrollFlags(5);
            } else {
                appBarParams.setBehavior(null);
                params.setScrollFlags(0);
            }

            // Setting the params back makes each view request a new layout with the changed flags
            // and behavior.
            toolbar.setLayoutParams(params);
            appBarLayout.setLayoutParams(appBarParams);
        }
    }


    protected final void setupToolbar() {
        // Registers this activity as the fragment's count-view listener, so feedFragment must be
        // bound before this runs.
        feedFragment.countViewListener = this;

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.actionbar_back_button);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The back arrow starts the main screen through the navigator's context instead of
                // finishing this activity.
                final ChatMapNavigator chatNavigator = FeedActivity.this.navigator;
                chatNavigator.context.startActivity(chatNavigator.intentFactory.mainIntent());
            }
        });

        // Locked closed so edge swipes cannot open the drawer; it opens through openFilterDrawer
        // or onFilteredClicked, and FeedDrawerListener unlocks it while it is open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Any playing audio is paused when the feed is set up.
        final PlayerTrackingController player = PlayerTrackingController.getInstance(this);
        if (player.isPlaying()) {
            player.pause();
        }

        if (genre != null) {
            // Noteworthy leaves the feed without a genre filter; other selections are mapped to a
            // filter genre, which may itself come out absent.
            if (genre == GenreSelection.Noteworthy) {
                feedFragment.genreFilter = Optional.absent();
            } else {
                feedFragment.genreFilter = OptionalUtils.flatMapOptional(Optional.fromNullable(genre), GenreSelection.toFilterGenre);
            }
            filterTitle.setBackgroundColor(genre.color);

            final ActionBar bar = getDelegate().getSupportActionBar();
            bar.setBackgroundDrawable(new ColorDrawable(genre.color));
            bar.setTitle(genre.title);

            // darken the status bar
            {
                int r;
                int g;
                int b;
                int a;

                {
                    a = Color.alpha(genre.color);
                    r = Color.red(genre.color);
                    g = Color.green(genre.color);
                    b = Color.blue(genre.color);
                }

                // Each RGB channel is scaled by 0.8 and truncated, with alpha kept: a channel of
                // 200 becomes 160, and 255 becomes 204. The result never exceeds the input and is
                // never negative.
                final float m = 0.8f;
                r = Math.max((int) (r * m), 0);
                g = Math.max((int) (g * m), 0);
                b = Math.max((int) (b * m), 0);

                // Window.setStatusBarColor exists only from API 21, so older devices keep their
                // default status bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.argb(a, r, g, b));
                }
            }
        }
    }

    protected final void openFilterDrawer() {
        drawerLayout.openDrawer(drawerFrame);
    }

    protected final void showSearch() {
        for (SearchHandler pSearch : searchController.asSet()) {
            feedFragment.applySearchHandler(pSearch);
        }
    }

    @Override
    public final void onClearClicked() {
        // Empties each group's selection in place; groups with no entry in selectedFilters are
        // skipped.
        for (MovieFilterExpandableAdapter pAdapter : filterAdapter.asSet()) {
            for (int groupId = 0; groupId < pAdapter.getGroupCount(); ++groupId) {
                final FilterGroup group = MovieFilterExpandableAdapter.getGroupAt(groupId);
                final HashSet<ImmutablePair<String, TMoviePredicate>> selection = pAdapter.selectedFilters.get(group);
                if (selection != null) {
                    selection.clear();
                }
            }

            pAdapter.notifyDataSetChanged();
        }

        // Closing the drawer triggers FeedDrawerListener.onDrawerClosed, which runs applyFilters
        // to refresh the feed and report.
        if (drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
        }
    }

    public final void applyFilters() {
        // With the drawer open, only close it; the close callback runs this method again.
        if (drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
            return;
        }

        // Refreshes the feed only if an update came in while the drawer was open; otherwise the
        // feed is already current.
        if (feedFragment != null && pendingFilterUpdate) {
            pendingFilterUpdate = false;
            feedFragment.onFilterChanged();
        }

        // close all groups
        for (MovieFilterExpandableAdapter pAdapter : filterAdapter.asSet()) {
            for (int groupPos = 0; groupPos < pAdapter.getGroupCount(); ++groupPos) {
                filterList.collapseGroup(groupPos);
            }
        }

        // Insertion order keeps group names in FilterGroup declaration order, and the set drops
        // duplicates. For example, two groups with selections give their two analytics names
        // joined by ", ". No event is sent when nothing is selected.
        final Set<String> filters = new LinkedHashSet<>();
        for (MovieFilterExpandableAdapter pAdapter : filterAdapter.asSet()) {
            for (FilterGroup group : FilterGroup.values()) {
                final Set<ImmutablePair<String, TMoviePredicate>> selected = pAdapter.selectedFilters.get(group);
                if (selected != null && !selected.isEmpty()) {
                    filters.add(AnalyticsEvents.filterGroupValue(group));
                }
            }
        }

        if (!filters.isEmpty()) {
            final String filterString = StringUtils.join(filters, ", ");
            trackEvent(AnalyticsEvents.feedFiltered(new Properties.FilteredVideoProperty(filterString)));
        }

        if (drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
        }
    }

    @Override
    public final void onFilteredClicked() {
        // Only opens; a tap while the drawer is already open does nothing.
        if (!drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.openDrawer(drawerFrame);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, which also applies filters through the drawer
        // listener; only a second press leaves the screen.
        if (drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
            return;
        }

        super.onBackPressed();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Without a movie manager, this returns false, so the menu is not shown and no search bar
        // is built. menu_search must already be in the menu, so a subclass inflates it before
        // calling up.
        if (filterState.isPresent()) {
            final MenuItem pSearchView = menu.findItem(R.id.menu_search);
            final SearchBar controller = new SearchBar(filterState.get());
            controller.attach(pSearchView, this, feedFragment);
            // A new SearchBar replaces any earlier one each time the menu is created.
            searchController = Optional.of(controller);

            return super.onCreateOptionsMenu(menu);
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // Clears the adapter's data and drops the reference, so a later onResume would build a new
        // one.
        for (MovieFilterExpandableAdapter pAdapter : filterAdapter.asSet()) {
            pAdapter.clear();
        }
        filterAdapter = Optional.absent();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops update callbacks while paused; onResume registers again, keeping one registration
        // per visible period.
        for (MovieManager pMovies : filterState.asSet()) {
            pMovies.observable.removeObserver(this);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final WiperClient client = WiperApplication.getInstance().ensureSession(this);

        log.debug("On core data initialize client instance was {}", client);

        // Setup happens only when a session client exists and the state or the adapter is still
        // missing. Without a client, nothing is built and no observer is added.
        if (client != null && (!filterState.isPresent() || !filterAdapter.isPresent())) {
            filterState = Optional.of(client.getMovieManager());

            final MovieFilterExpandableAdapter pAdapter = new MovieFilterExpandableAdapter(client);
            filterAdapter = Optional.of(pAdapter);

            // empty, non-selectable footer
            filterList.addFooterView(new View(this), null, false);
            filterList.setAdapter(pAdapter);

            // Child clicks toggle selections; group expansion keeps a single group open.
            filterList.setOnChildClickListener(new FilterChildClickListener());

            filterList.setOnGroupExpandListener(new SingleGroupExpandListener());

            // The drawer listener drives the lock mode and runs applyFilters on every close.
            drawerLayout.setDrawerListener(drawerListener);
        }

        // Registered on every resume, matching the removal in onPause.
        for (MovieManager pMovies : filterState.asSet()) {
            pMovies.observable.addObserver(this);
        }
    }


    /**
     * Unlocks the drawer while it is open so it can be swiped shut, and relocks it after closing
     * so it cannot be swiped open.
     */
    private final class FeedDrawerListener extends DrawerLayout.SimpleDrawerListener {

        @Override
        public void onDrawerOpened(final View drawerView) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void onDrawerClosed(final View drawerView) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            applyFilters();
        }
    }

    private final class FilterChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(final ExpandableListView parent, final View view,
                                    final int groupPosition, final int childPosition, final long id) {

            // The loop runs at most once. Returning true marks the click handled; false is
            // returned when there is no adapter or the group or option cannot be resolved.
            for (MovieFilterExpandableAdapter pAdapter : filterAdapter.asSet()) {
                final ImmutablePair<String, TMoviePredicate> selectedOption =
                        pAdapter.getOption(groupPosition, childPosition);

                final FilterGroup group = MovieFilterExpandableAdapter.getGroupAt(groupPosition);
                if (group == null || selectedOption == null) {
                    continue;
                }

                // Single-choice groups collapse right after a pick.
                final boolean singleChoose = FilterGroup.isSingleChoose(group);
                if (singleChoose) {
                    parent.collapseGroup(groupPosition);
                }

                // selection to work with
                final FilterGroup targetGroup = MovieFilterExpandableAdapter.getGroupAt(groupPosition);
                HashSet<ImmutablePair<String, TMoviePredicate>> selectionToUpdate
                        = pAdapter.selectedFilters.get(targetGroup);

                // A group without an entry gets a new set, which the put below stores.
                if (selectionToUpdate == null) {
                    selectionToUpdate = new HashSet<>();
                }

                if (childPosition < 0) {
                    // clear all entries
                    selectionToUpdate.clear();
                } else {
                    final ImmutablePair<String, TMoviePredicate> value =
                            pAdapter.getOption(groupPosition, childPosition);
                    // Tapping a selected option deselects it. Otherwise a single-choice group is
                    // cleared first: with {A} selected, tapping B gives {B} there but {A, B} in a
                    // multi-choice group.
                    if (selectionToUpdate.contains(value)) {
                        selectionToUpdate.remove(value);
                    } else {
                        if (singleChoose) {
                            selectionToUpdate.clear();
                            selectionToUpdate.add(value);
                        } else {
                            selectionToUpdate.add(value);
                        }
                    }
                }

                pAdapter.selectedFilters.put(targetGroup, selectionToUpdate);
                pAdapter.notifyDataSetChanged();

                return true;
            }

            return false;
        }
    }

    private final class SingleGroupExpandListener implements ExpandableListView.OnGroupExpandListener {
        /**
         * -1 means no group has been expanded yet.
         */
        private int lastExpandedGroup = -1;

        @Override
        public void onGroupExpand(final int groupPosition) {
            // Collapses the previously expanded group so only the newest stays open; expanding the
            // same group again collapses nothing.
            if (groupPosition != lastExpandedGroup) {
                filterList.collapseGroup(lastExpandedGroup);
            }
            lastExpandedGroup = groupPosition;
        }
    }
}
