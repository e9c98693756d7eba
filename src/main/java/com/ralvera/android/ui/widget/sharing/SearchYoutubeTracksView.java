/*
 * Shows the YouTube genre list, with a search row header and a blank footer that is visible only
 * while the shared player is not IDLE. initialize must be called once genresList is set. While
 * attached, player notifications are posted to the main thread to refresh the footer. A null genre
 * starts a YouTube search and any other genre opens that channel; both carry the selection mode.
 */
package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.TrackableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.app.wipermedia.youtube.MusicGenre;
import com.ralvera.android.ui.adapter.YoutubeChannelsAdapter;
import com.ralvera.android.ui.widget.SearchListItemView;
import com.ralvera.android.utils.Android;
import com.ralvera.MainThreadExecutor;
import com.ralvera.android.utils.search.SearchType;
import com.ralvera.utils.observers.Observer;
import com.ralvera.youtube.YoutubeChannel;

import org.apache.commons.lang3.Validate;

public class SearchYoutubeTracksView
extends RelativeLayout
implements Observer<ObservableMediaPlayer> {

    protected ListView genresList;

    protected FrameLayout layoutPlaceholder;

    private View footer;

    private final PlayerSateHandler playerSateHandler = new PlayerSateHandler();

    private final ObservableMediaPlayer mediaPlayer;

    private final SearchAction searchAction;

    private final boolean selectionMode;

    private final MainThreadExecutor guiThreadExecutor = WiperApplication.getInstance().getExecutor();

    public SearchYoutubeTracksView(Context context, SearchAction searchAction, boolean selectionMode) {
        super(context);

        mediaPlayer = TrackableMediaPlayer.getInstance(context);
        // Validate.notNull throws for a null action, and the field is final, so onGenreClicked
        // needs no null check.
        this.searchAction = Validate.notNull(searchAction);
        this.selectionMode = selectionMode;
    }

    /**
     * The header and footer are added before setupGenresAdapter sets the adapter, as ListView on
     * older platform releases requires.
     */
    public void initialize() {
        addHeaderView();
        addFooterView();

        setupGenresAdapter();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mediaPlayer.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        mediaPlayer.removeObserver(this);

        super.onDetachedFromWindow();
    }

    private void setupGenresAdapter() {
        // Copies every MusicGenre constant, in declaration order, into an immutable list for the
        // adapter.
        ImmutableList<MusicGenre> youtubeChannels = ImmutableList.copyOf(MusicGenre.values());

        genresList.setAdapter(new YoutubeChannelsAdapter(youtubeChannels));
    }

    private void addHeaderView() {
        genresList.addHeaderView(SearchListItemView.create(getContext(), SearchType.YOUTUBE));
    }

    private void addFooterView() {
        // The layout is inflated with a null parent, so the root's layout params from XML are not
        // applied. Only the inner footer view's visibility is toggled later.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerWrapper = inflater.inflate(R.layout.view_blank_footer, null);

        footer = footerWrapper.findViewById(R.id.footer);

        genresList.addFooterView(footerWrapper);

        // Set now because the player may already be active before any notification arrives.
        Android.setViewVisible(footer, !MediaPlayerState.IDLE.equals(mediaPlayer.getState()));
    }

    protected void onGenreClicked(YoutubeChannel genre) {
        if (genre == null) {
            searchAction.onSearchYoutube(selectionMode);
        } else {
            searchAction.onChannelSelected(genre, selectionMode);
        }
    }

    @Override
    public void handleUpdate(ObservableMediaPlayer updatedObject) {
        // The single PlayerSateHandler instance is reused for every notification.
        guiThreadExecutor.execute(playerSateHandler);
    }

    private class PlayerSateHandler implements Runnable {
        @Override
        public void run() {
            Android.setViewVisible(footer, !MediaPlayerState.IDLE.equals(mediaPlayer.getState()));
        }
    }

}
