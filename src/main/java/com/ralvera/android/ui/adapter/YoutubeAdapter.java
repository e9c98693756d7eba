package com.ralvera.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.ui.adapter.base.ReactiveAdapter;
import com.ralvera.android.ui.widget.base.EndlessListView;
import com.ralvera.android.ui.widget.sharing.IOMode;
import com.ralvera.android.ui.widget.sharing.YoutubeItemView;
import com.ralvera.youtube.YoutubeFetchable;
import com.ralvera.youtube.YoutubeVideo;

/**
 * The videos of a YouTube playlist or search as rows; the list loads the next page through it
 * when scrolled to the end.
 */
public class YoutubeAdapter extends ReactiveAdapter<YoutubeVideo, YoutubeFetchable> implements EndlessListView.DataLoader {
    protected YoutubeItemView.Listener itemListener;

    protected final ObservableMediaPlayer player;

    private final YoutubeFetchable pageLoader;
    private final IOMode mode;

    public YoutubeAdapter(YoutubeFetchable pageLoader, ObservableMediaPlayer player, IOMode mode) {
        super(pageLoader);
        this.pageLoader = pageLoader;
        this.player = player;
        this.mode = mode;
        // Videos fetched before the adapter existed are shown without waiting for the next page.
        handleUpdate(pageLoader);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        YoutubeItemView view = getItemView(convertView, parent);
        view.bind(getItem(position), itemListener, mode);
        return view;
    }

    protected YoutubeItemView getItemView(View convertView, ViewGroup parent) {
        return convertView == null ? YoutubeItemView.create(parent.getContext()) : (YoutubeItemView) convertView;
    }

    @Override
    protected ImmutableList<? extends YoutubeVideo> transformUpdateInBackground(YoutubeFetchable updatedObject) {
        return ImmutableList.copyOf(updatedObject.getVideos());
    }

    @Override
    public boolean canLoadData() {
        return pageLoader.canFetchMore();
    }

    @Override
    public ListenableFuture<Void> loadData() {
        return pageLoader.fetchMore();
    }

    public void setItemListener(YoutubeItemView.Listener itemListener) {
        this.itemListener = itemListener;
    }
}
