/*
 * Subclass of MovieFeedItemView that inflates view_movie_feed_item into itself. It looks up the
 * title, info, cover, tooltip, spinner and video surface, then creates the visibility tracker over
 * the surface. build returns a ready item for code that constructs the view directly, by calling
 * onFinishInflate itself. Registration uses the same notifier swap as the other views here, and a
 * flag keeps inflation to a single time.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MovieFeedItemView_ extends MovieFeedItemView
        implements ViewFinder, InjectionTarget {

    private static final Logger log = LoggerFactory.getLogger(MovieFeedItemView_.class);

    private boolean viewsInjected = false;

    private final ViewInjector injector = new ViewInjector();

    @SuppressWarnings("UnusedDeclaration")
    public MovieFeedItemView_(Context context) {
        super(context);
        initInjection();
    }

    @SuppressWarnings("UnusedDeclaration")
    public MovieFeedItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    @SuppressWarnings("UnusedDeclaration")
    public MovieFeedItemView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInjection();
    }

    public static MovieFeedItemView build(Context context) {
        MovieFeedItemView_ view = new MovieFeedItemView_(context);
        // A view made with new never gets onFinishInflate from an inflater, so it is called here
        // to inflate and look up the children.
        view.onFinishInflate();
        return view;
    }

    private void initInjection() {
        // Swaps this view's injector in as the static notifier only for registration, then
        // restores the previous one.
        ViewInjector binder = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(binder);
    }

    @Override
    public final void onViewChanged(ViewFinder views) {

        infoView = ((TextView) views.findViewById(R.id.info_view));
        spinner = ((ProgressBar) views.findViewById(R.id.spinner));
        tooltipView = ((TextView) views.findViewById(R.id.tooltip_view));
        titleView = ((TextView) views.findViewById(R.id.title_view));
        coverView = ((ImageView) views.findViewById(R.id.cover_view));
        videoSurface = ((ViewGroup) views.findViewById(R.id.video_surface));

        // Must follow the lookup of videoSurface, since the tracker is built over it.
        initVisibilityTracker();
    }

    @Override
    public final void onFinishInflate() {
        // Keeps build and any later onFinishInflate call from inflating the layout twice.
        if (!viewsInjected) {
            viewsInjected = true;
            inflate(getContext(), R.layout.view_movie_feed_item, this);
            injector.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}
