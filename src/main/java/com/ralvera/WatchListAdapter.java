/*
 * Lists the watch list's movies, binding each row to the movie's download, that download's info
 * from downloadInfoById and its completion flag. One observer on both the download store and
 * downloadInfoById refreshes the whole list on any change; clear must be called to unregister it
 * from both.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ralvera.android.ui.movie.view.WatchListItemView;

import javax.annotation.Nonnull;

public final class WatchListAdapter extends ObservableListAdapter<Movie, WatchList> {

    private static final Function<WatchList, ImmutableList<? extends Movie>> listCopier =
            new Function<WatchList, ImmutableList<? extends Movie>>() {
                @Override public ImmutableList<? extends Movie> apply(@Nonnull final WatchList input) {
                    return ImmutableList.copyOf(input);
                }
            };

    private final DataChangeObserver observer = new DataChangeObserver();
    /**
     * Starts as an empty map; a row whose download id has no entry is bound with null info.
     */
    public final ObservableValue2<ImmutableMap<Long, DownloadInfo>> downloadInfoById  =
            ObservableValue2.create(ImmutableMap.<Long, DownloadInfo>of());

    private final MovieDownloadStore progressSource;
    private final MovieManager component;

    private WatchListAdapter(final MovieManager component) {
        super(component.watchListSupplier.get(), listCopier);
        this.component = component;
        progressSource = component.downloadStore;
        // Registered here and removed only in clear, so the store keeps a reference to this
        // adapter until then.
        progressSource.addObserver(observer);
        downloadInfoById.addObserver(observer);
    }

    public static WatchListAdapter create(final MovieManager component) {
        return new WatchListAdapter(component);
    }

    @Override public void clear() {
        super.clear();
        downloadInfoById.removeObserver(observer);
        progressSource.removeObserver(observer);
    }

    @Override public View getView(final int position, View convertView, final ViewGroup parent) {
        final WatchListItemView view;
        if (convertView instanceof WatchListItemView) {
            view = (WatchListItemView) convertView;
        } else {
            view = WatchListItemView.create(parent.getContext(), component);
        }

        final Movie item = getItem(position);
        final Optional<MovieDownload> downloadOption =
                progressSource.getByMovieId(item.getID());
        if (downloadOption.isPresent()) {
            final MovieDownload download = downloadOption.get();
            view.bind(item, downloadInfoById.value.get(download.getID()), download.isCompleted());
        } else {
            // A movie with no download is bound with no info and as not completed.
            view.bind(item, null, false);
        }

        return view;
    }

    final class DataChangeObserver implements Observer<Object> {

        /**
         * The observed value is ignored; any change rebinds every row.
         */
        @Override public void handleUpdate(@Nonnull Object value) {
            //Refresh the list whenever observed data changes
            notifyDataSetChanged();
        }

    }//class DataChangeObserver
}
