/*
 * Base screen for browsing a fetched list of videos, either to play them or, in selection mode, to
 * pick some and hand the picks back to the caller. onCreate reads three intent extras: selection
 * mode, a count of local tracks already picked, and a set of pre-picked IDs. When a subclass's
 * fetch finishes, ResultBuilder swaps in a new adapter, reapplies the pre-picked IDs and attaches
 * SelectionObserver, which keeps the action button's count current. Back, home and the action
 * button all finish through returnSelectionResult. Outside selection mode, taps send the playlist
 * to the shared player on a background executor.
 */
package com.ralvera.android.ui.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.TrackableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.adapter.SelectableYoutubeAdapter;
import com.ralvera.android.ui.widget.EndlessLoadingListView;
import com.ralvera.android.ui.widget.base.EndlessListView;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.ui.widget.sharing.YoutubeItemView;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.OperationListener;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.Try;
import com.ralvera.youtube.YoutubeFetchable;
import com.ralvera.youtube.YoutubeVideo;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class YoutubeActivity extends WiperActivity {

    public static final String SELECTION_MODE = "selectionMode";
    public static final String SELECTED_LOCAL_COUNT = "selectedLocalCount";
    public static final String SELECTED_ITEMS = "selectedItems";
    public static final String CHANNEL_ID = "channelID";
    public static final String GENRE_NAME = "genreName";

    private static final Logger log = LoggerFactory.getLogger(YoutubeActivity.class);

    /**
     * Shared player instance. Its state decides whether the action button is lifted, and playback
     * requests go to it.
     */
    protected ObservableMediaPlayer mediaPlayer;
    protected final SelectionObserver selectionObserver = new SelectionObserver();
    protected final ResultBuilder resultBuilder = new ResultBuilder();
    protected final YoutubeItemListener youtubeItemListener = new YoutubeItemListener();
    /**
     * Holds the last fetch outcome. It stays absent until a fetch finishes, and play taps do
     * nothing while it is absent.
     */
    protected Optional<YoutubeFetchable> playList = Optional.absent();
    protected EndlessListView list;
    protected SelectableYoutubeAdapter adapter;
    protected EndlessLoadingListView loadingList;
    protected boolean selectionMode;
    protected Button actionButton;
    protected RelativeLayout parentLayout;
    /**
     * Number of tracks picked before this screen opened. It is added to every count shown on the
     * action button.
     */
    private int selectedLocalCount;
    private Optional<Set<String>> selectedItems;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        selectionMode = intent.getBooleanExtra(SELECTION_MODE, false);
        selectedLocalCount = intent.getIntExtra(SELECTED_LOCAL_COUNT, 0);
        // The extra is cast to a set of ID strings. A missing extra gives an absent Optional, so
        // preselection is skipped later.
        selectedItems = Optional.fromNullable((Set<String>) intent.getSerializableExtra(SELECTED_ITEMS));
        final ActionBar actionBar = getActionBar();
        actionBar.setIcon(R.drawable.ic_youtube_white);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE);
        mediaPlayer = TrackableMediaPlayer.getInstance(getApplicationContext());
    }

    protected void initialize() {
        // Shows the starting total before any fetch. For example, 2 local tracks plus 3 pre-picked
        // IDs gives a button labelled for 5.
        if (selectedItems.isPresent()) {
            final int itemsCount = selectedLocalCount + selectedItems.get().size();
            setActionButtonValue(itemsCount);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the loading list and, if a fetch produced one, the adapter and its observer,
        // before the base teardown runs.
        loadingList.destroy();
        destroyAdapter();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the screen finishes only through returnSelectionResult,
        // reporting the current picks with the end flag false.
        returnSelectionResult(false);
    }

    protected void homeClicked() {
        returnSelectionResult(false);
    }

    /**
     * In selection mode a tap toggles the item by ID, which notifies the adapter's observers and
     * so updates the button. Otherwise the tap starts playback from that item.
     */
    public void onItemClick(final MediaItem item) {
        if (selectionMode) {
            adapter.toggleSelection(item.getID());
        } else {
            youtubeItemListener.onPlayPressed(item);
        }
    }

    protected void onActionClick() {
        returnSelectionResult(true);
    }

    protected void onTryAgainClick() {
        tryLoadAgain();
    }

    protected abstract IOMode getMode();

    protected abstract void tryLoadAgain();

    /**
     * An empty selection, including the case where no adapter exists yet, finishes as canceled
     * with no data. Otherwise the picks are copied into a HashSet, which is Serializable, and
     * returned with RESULT_OK. endSelectionProcess is true only when this comes from the action
     * button, and false from back or home.
     */
    private void returnSelectionResult(final boolean sentTunes) {
        final Set<? extends MediaItem> selection = getSelectedItems();
        if (selection.isEmpty()) {
            finishWithResult(RESULT_CANCELED);
        } else {
            final Intent resultIntent = new Intent();
            resultIntent.putExtra(SELECTED_ITEMS, Sets.newHashSet(selection));
            resultIntent.putExtra("endSelectionProcess", sentTunes);
            finishWithResult(RESULT_OK, resultIntent);
        }
    }

    private Set<? extends MediaItem> getSelectedItems() {
        return adapter == null ? Collections.<MediaItem>emptySet() : adapter.getSelectedMediaItems();
    }

    private void setActionButtonValue(final int count) {
        moveActionButton();
        Android.setViewVisible(actionButton, count > 0);
        // The count serves as both the plural quantity and the format argument. At zero the button
        // is hidden, though its text is still set.
        actionButton.setText(getResources().getQuantityString(R.plurals.share_tracks, count, count));
    }

    // Lifts the button by 61dp while the player is active so it is not covered.
    private void moveActionButton() {
        // Active here means any state other than IDLE or ERROR. In those two states the layout
        // params are left unchanged.
        if (!MediaPlayerState.IDLE.equals(mediaPlayer.getState())
                && !MediaPlayerState.ERROR.equals(mediaPlayer.getState())) {
            final RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)
                    actionButton.getLayoutParams();
            final float scale = getResources().getDisplayMetrics().density;
            // Converts dp to pixels with rounding. At density 2.0, 61 × 2 + 0.5 = 122.5, which is
            // cast to 122 px.
            params.setMargins(0, 0, 0, (int) (61 * scale + 0.5f));
            actionButton.setLayoutParams(params);
        }
    }

    protected void searchStart() {
        Android.setViewVisible(loadingList, true);
    }

    private void destroyAdapter() {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(selectionObserver);
            adapter.destroy();
        }
    }

    /**
     * Carries a playlist and start index to the player so the load runs on the application's
     * background executor rather than in the tap handler.
     */
    private class PlayMusic implements Runnable {

        private final List<YoutubeVideo> playlist;
        private final int startPosition;

        public PlayMusic(final List<YoutubeVideo> playlist, final int startPosition) {
            this.playlist = playlist;
            this.startPosition = startPosition;
        }

        @Override
        public void run() {
            log.error("send to player list of {} tracks start on {}", playlist.size(), startPosition);
            mediaPlayer.loadPlaylist(playlist, startPosition, IOMode.PLAYLIST);
        }
    }

    /**
     * Listener for a subclass's fetch. Start shows the loading list, and finish rebuilds the
     * list's adapter from a successful result.
     */
    public class ResultBuilder extends OperationListener<YoutubeFetchable> {

        @Override
        protected void operationFinished(final Try<YoutubeFetchable> result) {
            // The Optional is stored before the success check, so whether taps can play depends on
            // this outcome.
            playList = result.toOptional();
            if (result.isSuccess()) {
                // The previous adapter is unregistered and destroyed first, so it can no longer
                // update the button.
                destroyAdapter();
                adapter = new SelectableYoutubeAdapter(result.get(), mediaPlayer, getMode(),
                        selectionMode);
                // Preselection runs before the observer is registered, so these toggles do not
                // fire onChanged. The button keeps the total set in initialize until the next
                // change.
                selectExtraItems();
                adapter.setItemListener(youtubeItemListener);
                adapter.registerDataSetObserver(selectionObserver);
                list.setAdapter(adapter);
                // The adapter also acts as the loader for more items when the list is scrolled
                // down.
                list.setScrollDownLoader(adapter);
            }
        }

        private void selectExtraItems() {
            // Pre-picked IDs are toggled on only in selection mode; otherwise they are ignored.
            if (selectedItems.isPresent() && selectionMode) {
                for (final String stringID : selectedItems.get()) {
                    adapter.toggleSelection(stringID);
                }
            }
        }

        @Override
        protected void operationStarted(
                final ListenableFuture<? extends YoutubeFetchable> operation) {
            searchStart();
        }
    }

    private class YoutubeItemListener implements YoutubeItemView.Listener {

        @Override
        public void onPlayPressed(final MediaItem track) {
            if (playList.isPresent()) {
                final List<YoutubeVideo> tracks = playList.get().getVideos();
                // indexOf compares with equals, so the start index is the position of the first
                // video equal to the tapped item.
                final int playPosition = tracks.indexOf(track);
                WiperApplication.getInstance()
                        .getBackgroundTaskExecutor()
                        .execute(new PlayMusic(tracks, playPosition));
            }
        }
    }

    private class SelectionObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Runs on every adapter change. For example, 1 local track plus 4 picked in the
            // adapter gives 5.
            setActionButtonValue(selectedLocalCount + adapter.getSelectedCount());
        }
    }
}
