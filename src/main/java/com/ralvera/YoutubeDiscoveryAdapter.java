/*
 * Shows channel videos like YoutubeVideoAdapter but with YoutubeDiscoveryItemView rows. Only row
 * creation is overridden.
 */
package com.ralvera;

import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.android.ui.music.view.YoutubeDiscoveryItemView;
import com.ralvera.android.ui.music.view.YoutubeItemView;

public final class YoutubeDiscoveryAdapter extends YoutubeVideoAdapter {
    private YoutubeDiscoveryAdapter(ChannelInfo source, PlayerState state, IOMode mode, boolean showSelection) {
        super(source, state, mode, showSelection);
    }

    public static YoutubeDiscoveryAdapter create(ChannelInfo source, PlayerState state, IOMode mode, boolean showSelection) {
        return new YoutubeDiscoveryAdapter(source, state, mode, showSelection);
    }

    @Override
    protected final YoutubeItemView createItemView(View convertView, ViewGroup parent) {
        // A recycled view must be a YoutubeDiscoveryItemView; a plain YoutubeItemView from another
        // adapter would fail the cast.
        if (convertView == null) {
            return YoutubeDiscoveryItemView.create(parent.getContext());
        } else {
            return (YoutubeDiscoveryItemView) convertView;
        }
    }
}
