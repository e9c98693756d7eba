/*
 * Shows one media item as a list row with thumbnail, title, duration, a selection checkbox and an
 * overflow button, and marks the row while the player's current item is this item. Rows are built
 * through create, which returns YoutubeItemView_ so the protected view fields are filled from the
 * layout before any bind call. bind stores a mode and enables the overflow menu, while
 * bindWithFlag stores a null mode and shows the checkbox instead. onClick and onMenuItemClick
 * later read the stored item and mode. Removal from a mode or from favorites runs after a
 * slide-out animation, through a delayed callback that acts on the item captured when the removal
 * was chosen.
 */
package com.ralvera.android.ui.music.view;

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

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.ralvera.AnalyticsEvents;
import com.ralvera.Exceptions;
import com.ralvera.MixpanelTracker;
import com.ralvera.OptionalUtils;
import com.ralvera.PlayerState;
import com.ralvera.StringUtils2;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.core.WiperMedia;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.music.ShareMediaWithActivity;
import com.ralvera.client.media.MediaItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YoutubeItemView extends EqualizerItemView implements
        View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    private static final Logger logger = LoggerFactory.getLogger(YoutubeItemView.class);

    /**
     * Read from the application once, when the class is initialised, so the application instance
     * must exist before the first row is created.
     */
    private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;

    /**
     * This field and the view fields below are not assigned in this class; YoutubeItemView_ fills
     * them from the inflated layout in onViewChanged.
     */
    protected View overlay;

    protected ProgressBar spinner;

    protected TextView duration;

    protected ImageView thumbnail;

    protected CheckBox checkBox;

    protected ImageButton popupButton;

    private MediaItem mediaItem;
    /**
     * Null when the row was bound through bindWithFlag; a non-null value means the overflow menu
     * is in use.
     */
    private IOMode ioMode;
    private final MixpanelTracker tracker = new MixpanelTracker();

    /**
     * Removes the item from favorites and records an analytics event that carries the mode the row
     * was shown in.
     */
    private void removeFavorite(MediaItem item, IOMode mode) {
        WiperMedia.removeFromFavorites(item);
        tracker.onEvent(AnalyticsEvents.songUnfavoritedForMode(mode));
    }

    /**
     * The row counts as current only when the player has a current item and it equals this row's
     * item. For example, PREPARING shows the overlay and the spinner, hides the equalizer icon,
     * makes the title bold and stops the animation. PLAYING shows the overlay and the icon and
     * animates. IDLE or ERROR hides the overlay and the icon and leaves the title normal. Any
     * other row gets every indicator hidden and a normal title.
     */
    private void updatePlayback(PlayerState playerState) {
        if (OptionalUtils.filterOptional(playerState.getCurrentItem(), Predicates.equalTo(mediaItem)).isPresent()) {
            MediaPlayerState state = playerState.getPlayerState();
            ViewUtils.setVisibleOrGone(overlay, state != MediaPlayerState.IDLE && state != MediaPlayerState.ERROR);
            ViewUtils.setVisibleOrGone(spinner, state == MediaPlayerState.PREPARING);
            ViewUtils.setVisibleOrGone(iconView, state == MediaPlayerState.PLAYING || state == MediaPlayerState.PAUSED);
            titleView.setTypeface(null, state == MediaPlayerState.IDLE
                    || state == MediaPlayerState.ERROR ? Typeface.NORMAL : Typeface.BOLD);
            setAnimating(state == MediaPlayerState.PLAYING);
        }
        else {
            ViewUtils.setVisibleOrGone(overlay, false);
            ViewUtils.setVisibleOrGone(spinner, false);
            ViewUtils.setVisibleOrGone(iconView, false);
            titleView.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * Used both as the placeholder while a thumbnail loads and as the image when the item has no
     * thumbnail URL.
     */
    protected int placeholderResId = R.drawable.youtube_placeholder_white;

    private final Animation slideOutAnimation;
    /**
     * The removal delay in scheduleRemoval is the platform's medium animation duration, so the
     * item is removed around the time the slide-out finishes.
     */
    private final int mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);

    /**
     * Returns the injecting subclass, already inflated; a row made with the plain constructor
     * would keep its view fields null.
     */
    public static YoutubeItemView create(Context context) {
        return YoutubeItemView_.build(context);
    }

    public YoutubeItemView(Context context) {
        super(context);
        // Loaded once per row and reused by every scheduled removal on that row.
        slideOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        MixpanelTracker.ignoreContext(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        MixpanelTracker.noOp();
        super.onDetachedFromWindow();
    }

    /**
     * After the item and playback state are applied, the overflow button is shown and wired to
     * onClick, which opens the popup menu.
     */
    public final void bind(MediaItem mediaItem, PlayerState playerState, IOMode ioMode) {
        bindItem(mediaItem, false, ioMode);
        updatePlayback(playerState);
        ViewUtils.setVisibleOrGone(popupButton, true);
        if (popupButton != null) {
            popupButton.setOnClickListener(this);
        }
    }

    /**
     * Passes a null mode, so bindItem shows the checkbox, and no click listener is attached to the
     * overflow button.
     */
    public final void bindWithFlag(MediaItem mediaItem, PlayerState playerState, boolean selected) {
        bindItem(mediaItem, selected, null);
        updatePlayback(playerState);
    }

    protected void bindItem(MediaItem mediaItem, boolean selected, IOMode ioMode) {
        this.mediaItem = mediaItem;
        this.ioMode = ioMode;
        String thumbnailImage = mediaItem.getThumbnailURL();
        // A non-empty URL is loaded with the placeholder shown meanwhile; otherwise the
        // placeholder is set directly, which also replaces an image left from an item the row
        // showed before.
        if (StringUtils2.isNotEmpty((CharSequence) thumbnailImage)) {
            imageLoader.load(thumbnailImage)
                    .placeholder(placeholderResId)
                    .into(thumbnail);
        }
        else {
            thumbnail.setImageResource(placeholderResId);
        }
        titleView.setText(mediaItem.getTitle());
        setSelectedStyle(selected);
        checkBox.setChecked(selected);
        // The checkbox appears only in the flag mode, where the mode is null.
        ViewUtils.setVisibleOrGone(checkBox, ioMode == null);
        duration.setText(mediaItem.getDurationAsString());
        // The duration text is still set, but it is hidden for items without a duration.
        ViewUtils.setVisibleOrGone(duration, mediaItem.hasDuration());
    }

    protected void setSelectedStyle(boolean selected){
        titleView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    public MediaItem getMediaItem(){
        return mediaItem;
    }

    public ImageView getThumbnailView() {
        return thumbnail;
    }

    @Override
    public void onClick(final View button) {
        tracker.onEvent(AnalyticsEvents.TAPPED_VIDEO_OVERFLOW_BUTTON);
        // Only inbox and outbox rows offer plain removal; the favorite entries depend on the
        // item's current favorite state instead.
        final boolean isStandaloneTarget = ioMode == IOMode.IN || ioMode == IOMode.OUT;
        final boolean isFavorite = WiperMedia.isFavorite(mediaItem);
        // The menu is inflated again on every tap, so the favorite and remove entries reflect the
        // state at the moment of the tap.
        PopupMenu popup = new PopupMenu(getContext(), button);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.youtube, popup.getMenu());

        popup.getMenu().findItem(R.id.menu_favorite).setVisible(!isFavorite);
        popup.getMenu().findItem(R.id.menu_remove_favorite).setVisible(isFavorite);
        popup.getMenu().findItem(R.id.menu_remove).setVisible(isStandaloneTarget);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * The Handler is created on the calling thread, which is the menu-click thread, so the delayed
     * removal runs there after mediumAnimTime. With unfavorite true the item leaves favorites;
     * otherwise it is removed from the captured mode and an inbox/outbox removal event is
     * recorded.
     */
    private void scheduleRemoval(final boolean unfavorite) {
        startAnimation(slideOutAnimation);
        final MediaItem item = mediaItem;
        final IOMode mode = ioMode;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (unfavorite) {
                    removeFavorite(item, mode);
                }
                else {
                    // Uses the item and mode captured when the removal was chosen, so a rebind
                    // in the meantime does not change which item is acted on.
                    WiperMedia.removeFromMode(item, mode);
                    tracker.onEvent(AnalyticsEvents.SONG_REMOVED_FROM_INBOX_OUTBOX);
                }
                // Cancelled after the data change, so the slide-out does not stay applied to the
                // row.
                slideOutAnimation.cancel();
            }
        }, mediumAnimTime);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_remove:
                scheduleRemoval(false);
                return false;
            case R.id.menu_share:
                // Requires the row to have been created with an Activity context; any other
                // context fails this cast.
                Activity activity = ((Activity) getContext());
                Properties.SongStartedFrom from;
                // PLAYLIST and SEARCH both map to the discover source; any mode not listed throws
                // before the share screen starts.
                switch (ioMode) {
                    case PLAYLIST:
                    case SEARCH: from = Properties.SongStartedFrom.FROM_DISCOVER; break;
                    case IN: from = Properties.SongStartedFrom.FROM_INBOX; break;
                    case OUT: from = Properties.SongStartedFrom.FROM_OUTBOX; break;
                    case FAVORITE: from = Properties.SongStartedFrom.FROM_FAVORITES; break;
                    default:
                        throw Exceptions.unsupported("STUB!");
                }
                ShareMediaWithActivity.start(activity, from, Lists.newArrayList(mediaItem));
                return false;
            case R.id.menu_favorite:
                WiperMedia.addToFavorites(mediaItem);
                tracker.onEvent(AnalyticsEvents.songFavoritedForMode(ioMode, mediaItem));
                return false;
            case R.id.menu_remove_favorite:
                // Only in the favorites list does the row disappear, so only there is the
                // slide-out shown first; in other modes the favorite is removed at once and the
                // row stays.
                if (ioMode == IOMode.FAVORITE) {
                    scheduleRemoval(true);
                }
                else {
                    removeFavorite(mediaItem, ioMode);
                }
                return false;
            default:
                return false;
        }
    }
}
