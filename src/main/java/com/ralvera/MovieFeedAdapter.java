/*
 * Adapts a movie list to a recycler list: an optional filter-count header at position 0, then the
 * movies, then a loading spinner at the end while a scroll load runs. setFilterData and onLoad
 * toggle the header and the spinner, and each triggers a full rebind. Positions are shifted by the
 * header offset before the source is read. Attach and detach events from item views go to one
 * weakly held ViewCallbacks listener, and clear empties both the adapter's data and the source
 * list.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.ui.movie.view.MovieFeedItemView;
import com.ralvera.android.ui.movie.view.MovieFilterFeedCountView;
import com.ralvera.android.ui.util.view.scroll.LoadingDirection;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

public final class MovieFeedAdapter extends ItemListAdapter<Movie, MovieList>
        implements ItemViewCallbacks, ScrollLoader.LoadListener, Clearable {

    private static final int VIEW_TYPE_FEED = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_LOADING = 2;

    /**
     * Gives the superclass an ImmutableList of the source's movies to bind from.
     */
    private static final Function<MovieList, ImmutableList<? extends Movie>> listCopier =
            new Function<MovieList, ImmutableList<? extends Movie>>() {
                @Override public ImmutableList<? extends Movie> apply(@Nonnull final MovieList input) {
                    return ImmutableList.copyOf(input);
                }
            };

    public final MovieManager movieManager;

    private final MovieList source;
    /**
     * Listeners are held weakly, so the adapter does not keep them alive; once one is collected,
     * get() yields null.
     */
    private final WeakReference<MovieFilterFeedCountView.FeedCountListener> countCallback;
    private final WeakReference<View.OnClickListener> clickListener;

    private boolean loading;
    /**
     * Starts as an empty reference, so the forwarding loops reach no listener until setListener is
     * called.
     */
    private WeakReference<ViewCallbacks> itemListener = new WeakReference<ViewCallbacks>(null);
    private Optional<FilterViewData> filterData = Optional.absent();


    public MovieFeedAdapter(final MovieList source,
                            final MovieManager movieManager,
                            final MovieFilterFeedCountView.FeedCountListener countCallback,
                            final View.OnClickListener clickListener) {
        super(source, listCopier);
        this.source = source;
        this.movieManager = Checks.notNull(movieManager);
        this.countCallback = new WeakReference<MovieFilterFeedCountView.FeedCountListener>(countCallback);
        this.clickListener = new WeakReference<View.OnClickListener>(clickListener);
        refresh();
    }

    private int headerCount() {
        return filterData.isPresent() ? 1 : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // The spinner is tested first, so the last position is the spinner while loading even when
        // a header is shown; e.g. header, 3 movies and loading give 5 positions: 0 header, 1 to 3
        // movies, 4 spinner.
        if (loading && position == (getItemCount() - 1)) {
            return VIEW_TYPE_LOADING;
        } else if (filterData.isPresent() && position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_FEED;
        }
    }

    @Override public TypedViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final TypedViewHolder vh;
        final Context context = parent.getContext();

        switch (viewType) {
            case VIEW_TYPE_FEED:
                final MovieFeedItemView itemView = MovieFeedItemView.create(context);
                // If the click listener has been collected, null is passed and the row gets no
                // click handler.
                itemView.setOnClickListener(clickListener.get());

                //Initiate ui part of item view attach (attach event for holder comes later)
                for (final ViewCallbacks callbacks : OptionalUtils.fromReference(itemListener).asSet()) {
                    callbacks.onViewDetached(itemView);
                }
                vh = new TypedViewHolder<>(itemView);
                break;
            case VIEW_TYPE_HEADER:
                // The header view receives the weak reference itself rather than the listener.
                vh = new TypedViewHolder<>(MovieFilterFeedCountView.create(context, countCallback));
                break;
            case VIEW_TYPE_LOADING:
                vh = new TypedViewHolder<>(LayoutInflater.from(context)
                        .inflate(R.layout.view_spinner, parent, false));
                break;
            default:
                throw Exceptions.unsupported("there is no type that matches for this adapter" + viewType);
        }

        return vh;
    }

    @Override public void onItemAttached(final int position, @Nonnull final View itemView) {
        for (final ViewCallbacks callbacks : OptionalUtils.fromReference(itemListener).asSet()) {
            callbacks.onItemAttached(position, itemView);
        }
    }

    @Override public void onViewAttachedToWindow(final TypedViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        final View view = holder.itemView;
        if (view instanceof MovieFeedItemView) {
            ((MovieFeedItemView) view).cancelCoverLoad();
        }

        for (final ViewCallbacks callbacks : OptionalUtils.fromReference(itemListener).asSet()) {
            callbacks.onViewAttached(view);
        }
    }

    @Override public void onBindViewHolder(final TypedViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_LOADING: //nothing to bind
                break;
            case VIEW_TYPE_HEADER:
                ((MovieFilterFeedCountView) holder.itemView).bindFilterCount(filterData);
                break;
            case VIEW_TYPE_FEED:
                bind((MovieFeedItemView) holder.itemView, position);
                break;
        }
    }

    private void bind(final MovieFeedItemView view, final int position) {
        // Removes the header offset: with a header shown, adapter position 1 maps to source item
        // 0.
        final int itemPosition = position - headerCount();
        final Movie movie = getItem(itemPosition);

        view.bind(movie, PreviewUris.previewUris(movie, movieManager), itemPosition, this);
    }

    /** Shows the filter header with the given data, or hides it when absent */
    public void setFilterData(@Nonnull Optional<FilterViewData> viewData) {
        filterData = viewData;
        // Adding or removing the header moves every later position and changes the count, so the
        // whole set is refreshed.
        notifyDataSetChanged();
    }

    @Override public void onLoad(@Nonnull LoadingDirection direction, boolean enabled) {
        // Adds or removes the trailing spinner row, which changes the count and the view type of
        // the last position.
        loading = enabled;
        notifyDataSetChanged();
    }

    public void setListener(@Nonnull ViewCallbacks listener) {
        this.itemListener = new WeakReference<ViewCallbacks>(listener);
    }

    /**
     * @return item count of items backed by source and system ones such as - spinner or filter header
     */
    @Override public int getItemCount() {
        final int sourceCount = super.getItemCount();
        int dataCount = 0;
        // An empty source yields 0 even when a header or spinner is set, so neither is shown for
        // an empty feed.
        if (sourceCount != 0) {
            dataCount = headerCount();
            dataCount = loading ? dataCount + 1 : dataCount;
            dataCount = dataCount + sourceCount;
        }
        return dataCount;
    }

    @Override public long getItemId(int position) {
        final int dataCount = super.getItemCount();
        final int headerCount = headerCount();
        final int listPosition = position - headerCount;
        // Header and spinner positions fall outside the movie range and take the superclass id;
        // e.g. with a header, 3 movies and loading, positions 0 and 4 (list position 3) use super,
        // and positions 1 to 3 use the movie's ID.
        if (position < headerCount || listPosition >= dataCount) {
            return super.getItemId(position);
        }
        return getItem(listPosition).getID();
    }

    @Override public void onItemDetached(final int position, @Nonnull final View itemView) {
        for (final ViewCallbacks callbacks : OptionalUtils.fromReference(itemListener).asSet()) {
            callbacks.onItemDetached(position, itemView);
        }
    }

    @Override public void clear() {
        // Clears the adapter's own data first, then empties the source list it was built from.
        super.clear();
        source.clear();
    }

    public boolean isEmpty() {
        // Counts only source items, ignoring the header and spinner rows.
        return super.getItemCount() == 0;
    }
}
