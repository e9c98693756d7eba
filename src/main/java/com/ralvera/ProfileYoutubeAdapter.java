/*
 * Shows a playlist cache as a list of profile media item views, optionally followed by one blank
 * footer row. Each item row binds its media item with the shared player state and IO mode; tapping
 * a row either opens the wallet, when it is the player's current item, or hands the whole cache
 * list and the row's index to the player on the application executor.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.ProfileYoutubeItemView;
import com.ralvera.android.ui.music.view.YoutubeItemView;
import com.ralvera.client.media.MediaItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileYoutubeAdapter extends ItemListAdapter<MediaItem, PlaylistItemCache> implements Clearable {

private static final Logger logger = LoggerFactory.getLogger(ProfileYoutubeAdapter.class);

	/**
	 * Adds a footer row of view type 1 at the end, but only when the list has items.
	 */
	public boolean showFooter;

/**
 * Lets the base adapter read the cache as an immutable list copy.
 */
private static final Function<PlaylistItemCache, ImmutableList<? extends MediaItem>> toImmutableList
	= new Function<PlaylistItemCache, ImmutableList<? extends MediaItem>>() {
		@Override public ImmutableList<? extends MediaItem> apply(PlaylistItemCache input) {
			return ImmutableList.copyOf(input);
		}
	};

	private final Marker2 marker = new Marker2();
	private final View.OnClickListener itemClickListener = new ItemClickListener();
	private final PlayerState playerState;
	private final PlaylistItemCache source;

	private final IOMode ioMode;

	public ProfileYoutubeAdapter(PlaylistItemCache source, PlayerState playerState, IOMode ioMode) {
		super(source, toImmutableList);
		this.ioMode = ioMode;

		this.source = source;
		this.playerState = Preconditions.checkNotNull(playerState);
		// Loads the initial items through the base adapter.
		refresh();
	}

	@Override
	public final int getItemViewType(int position) {
		// With the footer on and 4 items the count is 5, and position 4 alone gets type 1.
		return (showFooter && position == getItemCount() - 1) ? 1 : 0;
	}

	@Override
	public final TypedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TypedViewHolder viewHolder;
		if (viewType == 0) {
			final ProfileYoutubeItemView view = ProfileYoutubeItemView.create(parent.getContext());
			view.setOnClickListener(itemClickListener);
			viewHolder = new TypedViewHolder<ProfileYoutubeItemView>(view);
		} else {
			viewHolder = new TypedViewHolder<View>(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.view_blank_footer, parent, false));
		}
		return viewHolder;
	}

	@Override
	public final void onBindViewHolder(TypedViewHolder _holder, int position) {
		final TypedViewHolder viewHolder = _holder;
		if (viewHolder.getItemViewType() == 0) {
			final MediaItem item = getItem(position);
			((ProfileYoutubeItemView) viewHolder.itemView).bind(item, playerState, ioMode);
		}
	}

	@Override
	public final int getItemCount() {
		int count = super.getItemCount();
		// An empty list stays at 0, so the footer never shows alone.
		if (count == 0) {
			count = 0;
		} else if (showFooter) {
			count++;
		}
		return count;
	}

	@Override
	public final long getItemId(int position) {
		// Item rows use the hash of the media item's ID.
		return (showFooter && position == getItemCount() - 1) ? super.getItemId(position) : getItem(position).getID().hashCode();
	}

	final class ItemClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			// Taps on views that are not YoutubeItemView are ignored.
			if (!(view instanceof YoutubeItemView)) {
			} else {
				final MediaItem mediaItem = ((YoutubeItemView) view).getMediaItem();
				if (mediaItem == null) {
					logger.debug("Selected MediaItem is null");
				} else {
					final Optional<MediaItem> sameItem = OptionalUtils.filterOptional(playerState.getCurrentItem(),
						Predicates.equalTo(mediaItem));
					// Tapping the item already current opens the wallet instead of reloading the
					// playlist.
					if (sameItem.isPresent()) {
						UiUtils.openWallet(view.getContext());
					} else {
						// The load runs off the click on the application executor, starting at the
						// tapped item's index in the cache.
						WiperApplication.getInstance().executor.execute(new AddToLibraryTask(source.items, source.indexOf(mediaItem)));
					}
				}
			}
		}
	}

	/**
	 * Holds the list and start index captured at click time.
	 */
	final class AddToLibraryTask implements Runnable {
		private final List<MediaItem> mediaItems;
		private final int position;

		public AddToLibraryTask(List<MediaItem> mediaItems, int position) {
			this.mediaItems = mediaItems;
			this.position = position;
		}

		@Override
		public final void run() {
			playerState.loadPlaylist(mediaItems, MediaItem.Source.YOUTUBE, Optional.of(position), false, ioMode);
		}
	}

	final class Marker2 {}
}
