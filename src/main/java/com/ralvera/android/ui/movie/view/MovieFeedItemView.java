/*
 * Square feed item, as wide as the screen, that hosts a video surface. It shows a movie's title, a
 * downscaled cover image and an info line joined from country name, duration and total view count.
 * A ViewVisibilityTracker watching the surface is hooked to the view tree's scroll and layout
 * events while attached, and its ratio is exposed through getVisible. Visibility changes go to a
 * weakly held listener, and attach and detach are reported with the item's position to weakly held
 * callbacks. The tooltip fades in, waits a configured time, fades out, then reports visible as
 * true when getVisible exceeds 0.8. A subclass must fill in the views before bind.
 */
package com.ralvera.android.ui.movie.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.UiUtils;
import com.ralvera.MixpanelTracker;
import com.ralvera.VideoPlayerView;
import com.ralvera.ItemViewCallbacks;
import com.ralvera.ViewUtils;
import com.ralvera.VisibilityListener;
import com.ralvera.ViewVisibilityTracker;
import com.ralvera.Movie;
import com.ralvera.MovieEntity;
import com.ralvera.OptionalUtils;
import com.ralvera.CollectionUtils2;
import com.ralvera.StringUtils2;
import com.ralvera.Checks;
import com.ralvera.ObjectHelper;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layout that displays the movie cover, title and an info line, and hosts the video surface.
 */
public class MovieFeedItemView extends FrameLayout implements VideoPlayerView, VisibilityListener {

    private static final Logger log = LoggerFactory.getLogger(MovieFeedItemView.class);

    /**
     * Static, so it is read once from the application instance when the class loads.
     */
    private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;
    /**
     * Uses the default locale's grouping, e.g. 12345 formats as 12,345 in an English locale.
     */
    private static final NumberFormat viewCountFormat = NumberFormat.getNumberInstance();

    protected ViewGroup videoSurface;
    protected TextView tooltipView;
    protected ImageView coverView;
    protected TextView titleView;
    protected TextView infoView;
    protected ProgressBar spinner;


    private Movie movie;
    private int position;
    /**
     * Reused by every bind and cleared at its start, so parts from an earlier movie never remain.
     */
    private final List<String> infoParts = Lists.newArrayListWithCapacity(3);
    private final MixpanelTracker viewTracker = new MixpanelTracker();
    private final AnimatorListenerAdapter hideTooltipListener = new HideTooltipListener();
    private final AnimatorListenerAdapter notifyVisibilityListener = new NotifyVisibilityListener();
    /**
     * The video view is expected at index 0 of the surface.
     */
    private final int surfaceIndex = 0;
    private Uri previewUri = Uri.EMPTY;
    private Optional<ViewVisibilityTracker> visibilityTracker = Optional.absent();
    /**
     * Listeners are held weakly, so this view does not keep them reachable; once collected, the
     * forwarding loops skip them.
     */
    private WeakReference<VisibilityListener> visibleListenerRef = new WeakReference<>(null);
    private WeakReference<ItemViewCallbacks> feedListenerRef = new WeakReference<>(null);

    private final int tooltipShowTime;
    private final int animationTime;
    private final int screenWidth;
    private final int itemHeight;


    public MovieFeedItemView(Context context) {
        this(context, null);
    }


    public MovieFeedItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public MovieFeedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        MixpanelTracker.ignoreContext(context);

        Resources resources = getResources();
        tooltipShowTime = resources.getInteger(R.integer.movie_feed_tooltip_show_time);
        animationTime = resources.getInteger(android.R.integer.config_longAnimTime);

        screenWidth = resources.getDisplayMetrics().widthPixels;
        // Height equals width, e.g. a 1080 px wide screen gives a 1080 px tall item.
        itemHeight = (int)(screenWidth / 1.0f);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight));
        setBackgroundColor(Color.BLACK);
    }

    public static MovieFeedItemView create(Context context) {
        // Returns the subclass, which inflates and looks up its views before returning.
        return MovieFeedItemView_.build(context);
    }

    public final void initVisibilityTracker() {
        ViewVisibilityTracker tracker = new ViewVisibilityTracker(videoSurface);
        // The tracker calls back into this view's onVisibilityChanged, which forwards to the
        // external listener.
        tracker.listenerRef = new WeakReference<VisibilityListener>(this);
        visibilityTracker = Optional.of(tracker);
    }

    @Override
    public final void onVisibilityChanged(View view, boolean visible) {
        log.debug("visible changed: {}", getVisible());

        for (VisibilityListener listener : OptionalUtils.fromReference(visibleListenerRef).asSet()) {
            listener.onVisibilityChanged(this, visible);
        }
    }

    /**
     * Bind UI with data
     *
     * @param movie       {@link Movie} to bind
     * @param previewUrls pair of preview uris: the first is kept as the preview uri, the second is loaded into the cover
     * @param position    position of movie in layout
     * @param callbacks   notified when the item is attached or detached
     */
    public final void bind(Movie movie, Pair<Uri, Uri> previewUrls, int position,
            ItemViewCallbacks callbacks) {

        // Replaced on every bind, so only the latest callbacks hear attach and detach.
        feedListenerRef = new WeakReference<>(callbacks);

        this.movie = movie;
        this.position = position;

        titleView.setText(movie.getTitle());

        infoParts.clear();
        String country = movie.getCountryCode();
        // An absent duration becomes 0, which leaves out the duration part. The value is
        // multiplied by 1000 before formatting, so it is taken as seconds.
        int duration = OptionalUtils.flatMapOptional(Optional.of(movie), Movie.getDuration).or(0);
        String durationText = (duration > 0)
                ? UiUtils.formatDuration(duration * 1000)
                : "";

        if (StringUtils2.isNotEmpty((CharSequence) country)) {
            // A Locale with empty language and only a country yields the country's name in the
            // default locale, e.g. FR becomes France for English.
            infoParts.add(new Locale("", country).getDisplayCountry());
        }
        if (StringUtils2.isNotEmpty((CharSequence) durationText)) {
            infoParts.add(durationText);
        }

        // Counts of the video, trailer and clip are summed, with a missing entity counting 0.
        long viewQuantity = viewCountOf(movie.getVideo())
                + viewCountOf(movie.getTrailer())
                + viewCountOf(movie.getClip());

        String views = viewCountFormat.format(viewQuantity) + " "
                + getContext().getResources().getQuantityText(R.plurals.movie_views, (int) Math.min(viewQuantity, Integer.MAX_VALUE));

        infoParts.add(views);

        // The view count part is always added, so the line is never empty even without country or
        // duration.
        infoView.setText(CollectionUtils2.join(infoParts, " • "));

        this.previewUri = previewUrls.first;
        Uri coverUri = previewUrls.second;

        // An empty cover clears the image instead of loading.
        if (Uri.EMPTY.equals(coverUri)) {
            coverView.setImageDrawable(null);
        } else {
            imageLoader.load(coverUri)
                    .resize(screenWidth / 4, itemHeight / 4)
                    .into(coverView, null);
        }
    }

    private static long viewCountOf(MovieEntity video) {
        return (video == null)
                ? 0
                : video.getViewCount();
    }

    @Override
    public final void setSpinnerVisible(boolean visible) {
        ViewUtils.setVisibleOrGone(spinner, visible);
    }

    public final void cancelCoverLoad() {
        imageLoader.cancelRequest(coverView);
    }

    /**
     * Shows the cover only when visible is true and hides it otherwise.
     */
    @Override
    public final void setCoverVisible(boolean visible) {
        ViewUtils.setVisibleOrGone(coverView, visible);
    }

    @Override
    public final void showTooltip() {
        // Starts only when the tooltip is not visible, so repeated calls during the fade sequence
        // do not restart it.
        if (!ViewUtils.isVisible(tooltipView)) {
            // Alpha is zeroed before the view is made visible, so it does not appear at full
            // opacity before fading in.
            tooltipView.setAlpha(0.0f);
            ViewUtils.setVisibleOrGone(tooltipView, true);

            tooltipView.animate()
                    .alpha(1.0f)
                    .setStartDelay(0)
                    .setDuration(animationTime)
                    .setListener(hideTooltipListener)
                    .start();
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = (o == this);

        if (!equal) {
            if (!(o instanceof MovieFeedItemView)) {
                equal = false;
            } else {
                MovieFeedItemView other = (MovieFeedItemView)o;
                // Two items are equal when they share the same surface and movie id; hashCode uses
                // the same pair, keeping the two consistent.
                equal = ObjectHelper.equal(videoSurface, other.videoSurface)
                        && ObjectHelper.equal(getMovieID(), other.getMovieID());
            }
        }

        return equal;
    }

    @Override
    public Movie getMovie() {
        return movie;
    }

    public long getMovieID() {
        // -1 stands for an unbound item.
        return (movie == null)
                ? -1
                : movie.getID();
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public Uri getPreviewUri() {
        return previewUri;
    }

    public TextView getTooltipView() {
        return tooltipView;
    }

    @Override
    public ViewGroup getVideoSurface() {
        return videoSurface;
    }

    @Override
    public int getVideoViewRequiredIndexOnSurface() {
        return surfaceIndex;
    }

    @Override
    public float getVisible() {
        // 0 when no tracker has been created.
        return visibilityTracker
                .transform(ViewVisibilityTracker.RATIO_FN)
                .or(0.0f);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                videoSurface, getMovieID()
        });
    }

    @Override
    protected void onAttachedToWindow() {
        log.debug("onAttachedToWindow pos: {}, surface: {}", position, videoSurface);

        super.onAttachedToWindow();

        if (visibilityTracker.isPresent()) {
            ViewVisibilityTracker visibilityTracker = this.visibilityTracker.get();
            // Attach must follow a detach; a tracker already marked visible fails this state
            // check.
            Checks.checkState(!visibilityTracker.visible);

            // The listeners are added and the visible flag is set only when the surface has a tree
            // observer.
            for (ViewTreeObserver observer : Optional.fromNullable(visibilityTracker.view.getViewTreeObserver()).asSet()) {
                observer.addOnScrollChangedListener(visibilityTracker);
                observer.addOnGlobalLayoutListener(visibilityTracker);
                visibilityTracker.visible = true;
            }

            // Computes the ratio at once instead of waiting for the first scroll or layout.
            visibilityTracker.checkVisibility();
        }

        for (ItemViewCallbacks callbacks : OptionalUtils.fromReference(feedListenerRef).asSet()) {
            // Runs after the tracker setup, so callbacks see the freshly checked ratio.
            callbacks.onItemAttached(position, this);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        log.debug("onDetachedFromWindow pos: {}, surface: {}, movieID {}", position, videoSurface, getMovieID());

        super.onDetachedFromWindow();

        if (visibilityTracker.isPresent()) {
            ViewVisibilityTracker visibilityTracker = this.visibilityTracker.get();
            // Detach must follow an attach that marked the tracker visible.
            Checks.checkState(visibilityTracker.visible);

            visibilityTracker.visible = false;
            // Reset so getVisible reports 0 while detached.
            visibilityTracker.visibleRatio = 0;

            for (ViewTreeObserver observer : Optional.fromNullable(visibilityTracker.view.getViewTreeObserver()).asSet()) {
                observer.removeOnScrollChangedListener(visibilityTracker);

                ViewUtils.removeGlobalLayoutListener(observer, visibilityTracker);
            }
        }

        for (ItemViewCallbacks callbacks : OptionalUtils.fromReference(feedListenerRef).asSet()) {
            callbacks.onItemDetached(position, this);
        }

        MixpanelTracker.noOp();
    }

    @Override
    public void setOnVisibleListener(VisibilityListener listener) {
        this.visibleListenerRef = new WeakReference<>(listener);
    }

    @Override
    public String toString() {
        return ObjectHelper.toStringHelper(this)
                .add("Pos", position)
                .add("Title", (titleView == null) ? null : titleView.getText())
                .add("Info", (infoView != null) ? infoView.getText() : null)
                .add("TMovieID", getMovieID())
                .toString();
    }

    final class HideTooltipListener extends AnimatorListenerAdapter {
        @Override
        public final void onAnimationEnd(Animator animation) {
            // Fades out after staying fully shown for tooltipShowTime, then hides and reports
            // visibility.
            tooltipView.animate()
                    .alpha(0.0f)
                    .setStartDelay(tooltipShowTime)
                    .setDuration(animationTime)
                    .setListener(notifyVisibilityListener)
                    .start();
        }
    }

    final class NotifyVisibilityListener extends AnimatorListenerAdapter {
        @Override
        public final void onAnimationEnd(Animator animation) {
            ViewUtils.setVisibleOrGone(tooltipView, false);

            // True only when more than 80% is reported visible, e.g. 0.85 gives true and 0.8 gives
            // false.
            onVisibilityChanged(MovieFeedItemView.this, getVisible() > 0.8f);
        }
    }
}
