/*
 * A frame-layout base for a profile's favorites playlist. It fills a two-column grid from a loaded
 * PlaylistItemCache and shows either the list or an empty view. PlaylistLoadCallback receives the
 * load result, swaps in a new ProfileYoutubeAdapter and registers dataObserver on it, so later
 * whole-set changes rerun updateState. As an observer of the shared player state, the view turns
 * on each adapter's footer whenever the player is not idle. Attaching subscribes to the player and
 * refreshes the state; detaching clears playlistList's load task, unbinds the adapter and
 * unsubscribes.
 */
package com.ralvera.android.ui.contacts.profile.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.CancellableTask;
import com.ralvera.PlayerState;
import com.ralvera.PlayerTrackingController;
import com.ralvera.PlaylistItemCache;
import com.ralvera.ProfileFavoritesItemDecoration;
import com.ralvera.ProfileYoutubeAdapter;
import com.ralvera.ViewUtils;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.utils.observers.Observer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.util.view.LoadingRecyclerView;
import com.ralvera.utils.Try;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProfilePlaylistView extends FrameLayout implements Observer<PlayerState> {
    /**
     * Logger for this class
     */
    private static final Logger LOG = LoggerFactory.getLogger(AbstractProfilePlaylistView.class);

    /**
     * Only onChanged is overridden; item-range notifications fall to the empty defaults of
     * AdapterDataObserver and never reach updateState.
     */
    final class AdapterObserver extends RecyclerView.AdapterDataObserver {
        private AdapterObserver() {
        }

        @Override
        public void onChanged() {
            AbstractProfilePlaylistView.this.updateState();
        }
    }

    public final class PlaylistLoadCallback extends CancellableTask<PlaylistItemCache> {
        @Override
        @SuppressWarnings("cast")
        public void onResult(Try<PlaylistItemCache> result) {
            // On failure or a null result, the empty view is shown.
            Optional<PlaylistItemCache> contentsOptional = Optional.fromNullable(result.getOrNull());
            if (contentsOptional.isPresent()) {
                PlaylistItemCache contents = contentsOptional.get();

                // The empty state is taken from the cache itself, before any adapter exists to
                // count items.
                setEmptyState(contents.isEmpty());

                // The old adapter is unbound first. The new one gets dataObserver before
                // setAdapter, so its changes are seen from the start.
                unbindAdapter();
                ProfileYoutubeAdapter newAdapter = new ProfileYoutubeAdapter(contents, AbstractProfilePlaylistView.this.player, ioMode);
                newAdapter.registerAdapterDataObserver(AbstractProfilePlaylistView.this.dataObserver);
                recyclerView.setAdapter(newAdapter);
                AbstractProfilePlaylistView.this.adapter = Optional.of(newAdapter);
            } else {
                setEmptyState(true);
            }
        }
    }

    protected final PlaylistLoadCallback loadCallback;
    private final PlayerState player;
    protected final AdapterObserver dataObserver;
    /**
     * Absent until the first successful load; unbindAdapter clears the adapter but does not remove
     * it from here.
     */
    private Optional<ProfileYoutubeAdapter> adapter;
    protected View emptyView;

    protected View progressView;
    /**
     * Recycler view.
     */
    protected RecyclerView recyclerView;
    protected TextView titleView;
    protected View placeholderView;
    protected FrameLayout container;

    protected LoadingRecyclerView playlistList;

    protected static final IOMode ioMode = IOMode.FAVORITE;

    public AbstractProfilePlaylistView(Context context) {
        super(context);

        this.loadCallback = new PlaylistLoadCallback();
        this.dataObserver = new AdapterObserver();
        this.adapter = Optional.absent();

        // The player state is fetched once and shared by every adapter this view creates.
        this.player = PlayerTrackingController.getInstance(context);
    }

    /**
     * Exactly one of emptyView and recyclerView is visible, and the other is gone, so it takes no
     * space.
     */
    private void setEmptyState(boolean isEmpty) {
        ViewUtils.setVisibleOrGone(this.emptyView, isEmpty);
        ViewUtils.setVisibleOrGone(this.recyclerView, !isEmpty);
    }

    private void updateState() {
        if (this.adapter.isPresent()) {
            setEmptyState(this.adapter.get().getItemCount() == 0);
        } else {
            setEmptyState(true);
        }
    }

    /**
     * Must run after recyclerView is assigned. It ends by applying the current player state to any
     * adapter already present.
     */
    protected void setupRecycler() {
        Context context = getContext();

        this.recyclerView.addItemDecoration(new ProfileFavoritesItemDecoration(context));
        this.recyclerView.setLayoutManager(new GridLayoutManager(context, 2));

        handleUpdate(this.player);
    }

    @Override
    public void handleUpdate(PlayerState status) {
        // Player callbacks may come from the thread that loads a playlist; the rows are redrawn on
        // the GUI thread.
        WiperApplication.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs only when an adapter exists. showFooter is true in every player state
                // except IDLE, and notifyDataSetChanged also reaches updateState through
                // dataObserver.
                for (ProfileYoutubeAdapter adapter : AbstractProfilePlaylistView.this.adapter.asSet()) {
                    adapter.showFooter = !MediaPlayerState.IDLE.equals(player.getPlayerState());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    protected final void unbindAdapter() {
        for (final ProfileYoutubeAdapter currentAdapter : this.adapter.asSet()) {
            // The observer is removed before clear, so nothing clear reports reaches updateState.
            currentAdapter.unregisterAdapterDataObserver(this.dataObserver);
            currentAdapter.clear();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Subscribing and then calling handleUpdate directly gives adapters the current player
        // state without waiting for the next change.
        player.addObserver(this);
        handleUpdate(this.player);

        updateState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // playlistList must be assigned by this point, since it is dereferenced here without a
        // null check.
        this.playlistList.loadTask.clear();

        unbindAdapter();
        this.player.removeObserver(this);

        super.onDetachedFromWindow();
    }
}
