/*
 * Builds a vertical stack with one horizontal list per YouTube playlist and starts loading every
 * playlist as soon as it is constructed. Each list is managed by a PlaylistSection, which receives
 * the fetch result, keeps the loaded data, creates the adapter and handles taps. Whether a
 * selection was passed in decides the tap behaviour: with one, taps toggle items and add them to
 * the selection; without one, a tap on the playing item opens the wallet and any other tap loads
 * the whole playlist into the player from that item. The retry callback reloads every playlist,
 * and detaching clears the adapters.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.ralvera.UiUtils;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.youtube.YoutubePlayList;
import com.ralvera.CollectionUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.PlayerTrackingController;
import com.ralvera.PlayerState;
import com.ralvera.YoutubeDiscoveryAdapter;
import com.ralvera.MediaSource;
import com.ralvera.CancellableTask;
import com.ralvera.client.media.MediaItem;
import com.ralvera.OptionalUtils;
import com.ralvera.ChannelInfo;
import com.ralvera.utils.Try;
import com.ralvera.youtube.YoutubeVideo;


import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery header with one horizontal list per YouTube playlist. Tapping an item adds it to the
 * selection when one is present, and otherwise plays the playlist from that item.
 */
public class YoutubeDiscoveryHeaderView extends LinearLayout implements DiscoveryHorizontalPlayListView.Listener {

    private static final Logger logger = LoggerFactory.getLogger(YoutubeDiscoveryHeaderView.class);

    /**
     * One fixed mode is used for adapters, for reading and adding selection media, and for loading
     * the player, so all three refer to the same list.
     */
    private final IOMode playMode = IOMode.PLAYLIST;

    /**
     * An EnumMap keyed by playlist. It is filled in the constructor with a section for every enum
     * value, so onRetry's get calls never return null.
     */
    private final Map<YoutubePlayList, PlaylistSection> playlistHolders = Maps.newEnumMap(YoutubePlayList.class);
    /**
     * If present, the view works in add mode, where taps build up this media source instead of
     * starting playback.
     */
    private final Optional<MediaSource> selection;

    private final PlayerState player;

    /**
     * The same future goes to the section, which receives the outcome in onResult, and to the list
     * view, which tracks the request while it is pending.
     */
    private static void loadPlaylist(YoutubePlayList playlist, PlaylistSection holder) {
        ListenableFuture<ChannelInfo> f = WiperMedia.getRepository().fetchPlaylist(playlist.getChannelID(), playlist.getID());
        holder.setFuture(f);
        holder.listView.trackRequest(f);
    }

    public YoutubeDiscoveryHeaderView(Context context) {
        this(context, Optional.<MediaSource>absent());
    }

    public YoutubeDiscoveryHeaderView(Context context, Optional<MediaSource> selection) {
        super(context);

        this.selection = selection;
        setOrientation(VERTICAL);
        this.player = PlayerTrackingController.getInstance(context);

        for ( YoutubePlayList pl : YoutubePlayList.values()) {
            DiscoveryHorizontalPlayListView plView = DiscoveryHorizontalPlayListView.create(context, this);
            PlaylistSection holder = new PlaylistSection(pl.getLabel(), plView);
            playlistHolders.put(pl, holder);

            // Loading starts during construction, before the view is attached to a window.
            loadPlaylist(pl, holder);

            // Lists are added in enum declaration order, which fixes their order on screen.
            this.addView(plView);
        }

    }

    @Override
    public final void onRetry() {
        // Every playlist is fetched again, including those that loaded successfully.
        for ( YoutubePlayList pl : YoutubePlayList.values() ) {
            loadPlaylist(pl, playlistHolders.get(pl));
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        for ( PlaylistSection holder : playlistHolders.values()) {
            // adapter is null for any section whose load has not succeeded yet, hence the check.
            if ( holder.adapter != null ) holder.adapter.clear();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Holds the most recently loaded channel, or null after a failed load; onItemClick uses it to
     * find the tracks to play.
     */
    final class PlaylistState {
        ChannelInfo data;
    }

    final class PlaylistSection extends CancellableTask<ChannelInfo> implements HorizontalListView.OnItemClickListener {

        private final int titleResId;
        private final PlaylistState state = new PlaylistState();

        final DiscoveryHorizontalPlayListView listView;
        YoutubeDiscoveryAdapter adapter;

        public PlaylistSection(int title, DiscoveryHorizontalPlayListView listView) {
            this.titleResId = title;
            this.listView = listView;
        }

        @Override
        public final void onResult(Try<ChannelInfo> result) {
            // The title is set whatever the outcome, so a failed list still shows its heading.
            listView.setTitle(titleResId);

            if ( result.isSuccess() ) {
                ChannelInfo data = result.get();
                state.data = data;

                final boolean isAddMode = selection.isPresent();

                adapter = YoutubeDiscoveryAdapter.create(data, player, playMode, isAddMode);
                if ( isAddMode ) {
                    // Ids of media already in the selection for this mode are marked as selected,
                    // so items picked earlier show as checked when the list appears.
                    ImmutableSet<String> ids = ImmutableSet.copyOf( CollectionUtils.transform( selection.get().getMedia(playMode), MediaItem.getID));
                    adapter.selection.setSelectedIds(ids);
                }
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
            } else {
                // On failure the data and the click listener are cleared, but the adapter from an
                // earlier success stays attached.
                state.data = null;
                listView.setOnItemClickListener(null);
            }
        }

        @Override
        public final void onItemClick(int position) {
            // Positions count header views and adapter indexes do not; with one header, a tap at
            // position 3 reads adapter item 2.
            MediaItem item = (MediaItem) adapter.getItem(position - listView.getHeaderViewsCount());
            if ( item == null ) {
                logger.error("Unable to get item for pos {}", position - listView.getHeaderViewsCount());
                return;
            }

            if ( selection.isPresent() ) {
                // In add mode each tap toggles the item's mark and passes the item to addMedia on
                // the selection.
                adapter.toggleSelection(item.getID());
                selection.get().addMedia(playMode, item);

            } else if ( OptionalUtils.filterOptional(player.getCurrentItem(), Predicates.equalTo(item)).isPresent() ) {
                UiUtils.openWallet(getContext());

            } else if ( state.data != null ) {
                List<YoutubeVideo> tracks = state.data.getVideos();
                // indexOf returns -1 if the item is not in the loaded list, and
                // SendToPlayerRunnable turns that into an absent offset.
                int offset = tracks.indexOf(item);

                // Loading the player runs on the application's executor rather than inside the
                // click callback.
                WiperApplication.getInstance().executor.execute(new SendToPlayerRunnable(tracks, offset));
            }
        }
    }

    final class SendToPlayerRunnable implements Runnable {

        private final List<YoutubeVideo> videos;
        private final int startIndex;

        public SendToPlayerRunnable(List<YoutubeVideo> videos, int startOffset) {
            this.videos = videos;
            this.startIndex = startOffset;
        }

        @Override
        public final void run() {
            // A negative index becomes an absent offset, so the player gets the list without a
            // start position.
            Optional<Integer> offset = startIndex >= 0 ? Optional.of(startIndex) : Optional.<Integer> absent();
            logger.error("send to player list of {} tracks start on {}", videos.size(), startIndex);

            player.loadPlaylist(videos, MediaItem.Source.YOUTUBE, offset, false, playMode);
        }
    }

}
