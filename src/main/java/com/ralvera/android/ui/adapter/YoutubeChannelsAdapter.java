package com.ralvera.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvera.android.ui.widget.sharing.GenreItemView;
import com.ralvera.youtube.YoutubeChannel;

import java.util.List;

/**
 * Lists YouTube channels as genre rows.
 */
public class YoutubeChannelsAdapter extends BaseAdapter {
    private final List<? extends YoutubeChannel> channels;

    public YoutubeChannelsAdapter(List<? extends YoutubeChannel> channels) {
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public YoutubeChannel getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GenreItemView view = convertView == null ? GenreItemView.create(parent.getContext()) : (GenreItemView) convertView;
        view.bind(getItem(position));
        return view;
    }
}
