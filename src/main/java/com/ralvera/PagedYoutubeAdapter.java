/*
 * Shows a channel's YouTube videos as YoutubeItemView rows and lets a scroll loader page in more.
 * The superclass turns the ChannelInfo into rows through toVideoList, while newLoad and hasNext
 * forward to the channel's fetchMore and hasMorePages. The constructor subscribes observer to
 * playerState so each update refreshes the rows, and clear removes that subscription.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.YoutubeItemView;
import com.ralvera.client.media.MediaItem;
import com.ralvera.youtube.YoutubeVideo;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagedYoutubeAdapter extends ObservableListAdapter<YoutubeVideo, ChannelInfo> implements ScrollLoader.LoadSource, Clearable {

    private static final Logger LOG = LoggerFactory.getLogger(PagedYoutubeAdapter.class);

    /**
     * Copies the channel's current videos into an immutable list. Videos added later appear only
     * when this function is applied again.
     */
    private static final Function<ChannelInfo, ImmutableList<? extends YoutubeVideo>> toVideoList
            = new Function<ChannelInfo, ImmutableList<? extends YoutubeVideo>>() {
        @Override
        @Nullable
        public final ImmutableList<? extends YoutubeVideo> apply(ChannelInfo input) {
            return ImmutableList.copyOf(input.getVideos());
        }
    };

    /**
     * Refreshes the rows on every player update. The same instance is added in the constructor and
     * removed in clear.
     */
    private final ChangeObserver observer = new ChangeObserver();
    private final ChannelInfo source;
    protected final PlayerState playerState;
    private final IOMode mode;

    protected PagedYoutubeAdapter(ChannelInfo source, PlayerState playerState, IOMode mode) {
        super(source, toVideoList);
        this.mode = mode;
        this.source = source;
        // A null playerState fails here, before any observer is registered.
        this.playerState = Preconditions.checkNotNull(playerState);
        this.playerState.addObserver(observer);
    }

    /**
     * Instance method so subclasses can supply their own row type. A recycled view is assumed to
     * be a YoutubeItemView.
     */
    protected YoutubeItemView createItemView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            return YoutubeItemView.create(parent.getContext());
        } else {
            return (YoutubeItemView) convertView;
        }
    }

    /**
     * Each call starts a new fetch on the channel. Callers use hasNext to decide whether to call
     * it.
     */
    public final ListenableFuture<Void> newLoad() {
        LOG.debug("loading more...");
        return source.fetchMore();
    }

    public final boolean hasNext() {
        LOG.debug("can load more?");
        return source.hasMorePages();
    }

    @Override
    public final void clear() {
        // Clears the superclass's data first, then stops listening to the player.
        super.clear();
        this.playerState.removeObserver(observer);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is cast to MediaItem for binding, so every YoutubeVideo here must also be a
        // MediaItem.
        MediaItem item = (MediaItem) getItem(position);
        YoutubeItemView itemView = createItemView(convertView, parent);
        itemView.bind(item, playerState, mode);
        return itemView;
    }

    final class ChangeObserver implements Observer {
        public final void handleUpdate(Object value) {
            notifyDataSetChanged();
        }
    }
}
