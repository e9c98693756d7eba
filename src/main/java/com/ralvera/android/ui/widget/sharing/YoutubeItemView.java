/*
 * Shows one media item as a list row with its thumbnail, title, duration and selection checkbox,
 * and keeps the row's overlay, spinner and equalizer in step with the inherited player's current
 * track and state. Binding stores the item and mode; later update calls redraw only the playback
 * indicators. The overflow button opens a popup whose entries depend on the mode and on the item's
 * favourite status. Share opens a screen; favouriting happens at once; removals and unfavouriting
 * in the favourites list first slide the row out and then act after a delay.
 */
package com.ralvera.android.ui.widget.sharing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.activity.ShareWithActivity;
import com.ralvera.android.ui.fragment.ContactsFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.client.media.MediaItem;

import java.util.Collections;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EViewGroup(R.layout.youtube_list_item)
public class YoutubeItemView extends EqualizerItemView implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private static final Logger log = LoggerFactory.getLogger(YoutubeItemView.class);
    /**
     * A single loader held by the class and used by every row, read once when the class is
     * initialised.
     */
    private static final ImageLoader IMAGE_LOADER = WiperApplication.getInstance().imageLoader;

    private final MixPanel.TrackingSupport tracking = new MixPanel.TrackingSupport();
    /**
     * The wait before a delayed removal, taken from the platform's medium animation duration.
     */
    private final int removeDelayTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
    /**
     * One slide-out animation per view; it is started by removeWithAnimation and cancelled once
     * the removal has run.
     */
    private final Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);

    /**
     * Receives thumbnail taps, but only for items that are not already the player's current track.
     */
    public static interface Listener {
        void onPlayPressed(MediaItem mediaItem);
    }

    private MediaItem mediaItem;

    @ViewById(R.id.overlay)
    protected View overlay;

    @ViewById(R.id.spinner)
    protected ProgressBar spinner;

    @ViewById(R.id.thumbnail)
    protected ImageView thumbnail;

    @ViewById(R.id.checkbox)
    protected CheckBox checkbox;

    @ViewById(R.id.popup)
    protected ImageButton popup;

    @ViewById(R.id.duration)
    protected TextView duration;

    /**
     * Null means a selection binding, which shows the checkbox. IN or OUT makes the popup offer
     * removal, and FAVORITE makes unfavouriting animate the row out.
     */
    private IOMode mode;

    public YoutubeItemView(Context context) {
        super(context, R.anim.equalizer_white);
        // Tracking gets the context at construction; queued events are flushed when the view
        // leaves its window.
        tracking.onCreated(context);
    }

    public static YoutubeItemView create(Context context) {
        return YoutubeItemView_.build(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        tracking.flushEvents();
        super.onDetachedFromWindow();
    }

    /**
     * Binding for a list with a mode: the row is unselected and the overflow button is shown and
     * routed to onClick. The three-argument selection binding does not touch the button.
     */
    public void bind(MediaItem mediaItem, final Listener listItemListener, IOMode ioMode) {
        bind(mediaItem, listItemListener, false, ioMode);
        Android.setViewVisible(popup, true);
        popup.setOnClickListener(this);


    }

    public void bind(MediaItem mediaItem, final Listener listItemListener, boolean selected) {
        // A null mode marks this as a selection binding, so the checkbox is shown.
        bind(mediaItem, listItemListener, selected, null);
    }

    public void bind(final MediaItem mediaItem, final Listener listItemListener, boolean selected, IOMode ioMode) {
        this.mediaItem = mediaItem;
        this.mode = ioMode;
        // The placeholder is shown until the thumbnail has loaded.
        IMAGE_LOADER.load(mediaItem.getThumbnailURL())
                .placeholder(R.drawable.youtube_placeholder_white)
                .into(thumbnail);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the thumbnail of the track that is already current does nothing.
                if (!mediaItem.equals(player.getCurrentTrack()))
                    listItemListener.onPlayPressed(mediaItem);
            }
        });

        title.setText(mediaItem.getTitle());

        // The playback indicators are drawn before the typeface is set from selected, so at bind
        // time selected decides bold. Later update calls set the typeface again from the player
        // state.
        update(player);
        title.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        checkbox.setChecked(selected);
        // The checkbox shows only for a null mode.
        Android.setViewVisible(checkbox, ioMode == null);

        duration.setText(mediaItem.getDurationAsString());
        Android.setViewVisible(duration, mediaItem.hasDuration());
    }

    @Override
    protected void update(ObservableMediaPlayer player) {
        // A row that is not the current track, including when no track is current, hides all its
        // indicators and returns without animating the equalizer.
        MediaItem currentTrack = player.getCurrentTrack();
        if (currentTrack == null || !currentTrack.equals(mediaItem)) {
            clearPlaybackAnimation();
            return;
        }

        MediaPlayerState state = player.getState();
        // Example: PAUSED shows the overlay and the equalizer with a bold title but no spinner,
        // and the equalizer is not animated; PREPARING shows the overlay and the spinner; IDLE and
        // ERROR hide all three.
        Android.setViewVisible(overlay, state != MediaPlayerState.IDLE && state != MediaPlayerState.ERROR);
        Android.setViewVisible(spinner, state == MediaPlayerState.PREPARING);
        Android.setViewVisible(equalizer, state == MediaPlayerState.PLAYING || state == MediaPlayerState.PAUSED);
        title.setTypeface(null, state != MediaPlayerState.IDLE && state != MediaPlayerState.ERROR ? Typeface.BOLD : Typeface.NORMAL);

        animateEqualizer(state == MediaPlayerState.PLAYING);
    }

    private void clearPlaybackAnimation() {
        Android.setViewVisible(overlay, false);
        Android.setViewVisible(spinner, false);
        Android.setViewVisible(equalizer, false);
        title.setTypeface(null, Typeface.NORMAL);
    }

    @Override
    public void onClick(View v) {
        tracking.track(MixPanel.Event.SONG_TAP_OVERFLOW);

        // Removal is offered only in the IN and OUT modes.
        boolean isDelete = mode == IOMode.IN || mode == IOMode.OUT;
        boolean isFavorite = WiperMedia.isFavourite(mediaItem);
        PopupMenu popup = new PopupMenu(getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.youtube, popup.getMenu());
        // Exactly one of add-favourite and remove-favourite is visible, chosen by the item's
        // current status.
        popup.getMenu().findItem(R.id.menu_favorite).setVisible(!isFavorite);
        popup.getMenu().findItem(R.id.menu_remove_favorite).setVisible(isFavorite);
        popup.getMenu().findItem(R.id.menu_remove).setVisible(isDelete);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                // The cast requires the view's context to be an Activity; any other context throws
                // ClassCastException here.
                ShareWithActivity.show((Activity) getContext(), MixPanel.trackedEventForSongSendFrom(mode),
                        ContactsFragment.ViewType.SHARE_MUSIC, Collections.singletonList(mediaItem));
                break;

            case R.id.menu_favorite:
                WiperMedia.addToFavourite(mediaItem);
                tracking.track(MixPanel.trackedEventForFavoritedFrom(mode, mediaItem));
                break;

            case R.id.menu_remove_favorite:
                // In the favourites list the row slides out before it is unfavourited; in other
                // modes the item is unfavourited at once and the row stays.
                if (mode == IOMode.FAVORITE)
                    removeWithAnimation(true);
                else
                    removeFavoriteItem(mediaItem, mode);
                break;

            case R.id.menu_remove:
                removeWithAnimation(false);
                break;
        }


        // Returning false reports the click as not consumed, for every entry.
        return false;
    }

    /**
     * Plays the slide-out, then after removeDelayTime removes the item as a favourite or from its
     * box, depending on the flag.
     */
    private void removeWithAnimation(final boolean removeFavorite) {
        startAnimation(animation);
        // The item and mode are taken now, so a rebind during the delay does not change which item
        // is removed.
        final MediaItem item = mediaItem;
        final IOMode itemMode = mode;
        // A Handler built with no arguments uses the current thread's looper, so the delayed
        // removal runs on the thread that handled the menu click.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (removeFavorite)
                    removeFavoriteItem(item, itemMode);
                else
                    removeItem(item, itemMode);
                // Cancelling after the removal ends the slide-out on this view.
                animation.cancel();
            }
        }, removeDelayTime);
    }


    private void removeFavoriteItem(MediaItem item, IOMode itemMode) {
        // Tracks the unfavourite against the captured mode, not against the view's mode at the
        // time of the call.
        WiperMedia.removeFromFavourite(item);
        tracking.track(MixPanel.trackedEventForSongUnfavoritedFrom(itemMode));
    }

    private void removeItem(MediaItem item, IOMode itemMode) {
        WiperMedia.removeItem(item, itemMode);
        tracking.track(MixPanel.Event.SONG_REMOVED_FROM_IN_OUT_BOX);
    }

    /**
     * Gives callers the thumbnail view, which stays null until the layout has been inflated.
     */
    public ImageView getThumbnail() {
        return thumbnail;
    }

}
