/*
 * Inflates view_movie_filter_feed_count into itself and uses the same ViewInjector registration
 * and callback pattern to fill filteredView and matchView. onViewChanged also wires two taps: the
 * clear control calls onClearClicked and the filtered line calls onFilteredClicked. Both go
 * through the weakly held listener that the base class create stores in listenerRef. build forces
 * onFinishInflate so that views created in code are inflated and wired before use.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class MovieFilterFeedCountView_ extends MovieFilterFeedCountView
        implements ViewFinder, InjectionTarget {

    /**
     * Keeps onFinishInflate from inflating the layout a second time.
     */
    private boolean inflated = false;
    private final ViewInjector injector = new ViewInjector();

    public MovieFilterFeedCountView_(final Context context) {
        super(context);
        inject();
    }

    public MovieFilterFeedCountView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inject();
    }

    public MovieFilterFeedCountView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inject();
    }

    public static MovieFilterFeedCountView build(final Context context) {
        final MovieFilterFeedCountView_ view = new MovieFilterFeedCountView_(context);
        // Views created in code get no framework onFinishInflate, so inflation and the callback
        // are triggered here.
        view.onFinishInflate();
        return view;
    }

    private void inject() {
        // Registers with this instance's injector, then restores whatever notifier was active
        // before.
        final ViewInjector previous = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        ViewInjector.replaceNotifier(previous);
    }

    @Override
    public final void onViewChanged(final ViewFinder view) {
        filteredView = (TextView)view.findViewById(R.id.filtered_view);
        matchView = (TextView)view.findViewById(R.id.match_view);
        {
            // The clear control has no field, so it is looked up locally. A layout without it
            // simply gets no clear handler.
            final View view_ = view.findViewById(R.id.clear_view);
            if (view_ != null) {
                view_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View e) {
                        // The weak reference is read at click time; if the listener has been
                        // collected, the tap is ignored.
                        final FeedCountListener listener = MovieFilterFeedCountView_.this.listenerRef.get();
                        if (listener != null) {
                            listener.onClearClicked();
                        }
                    }
                });
            }
        }
        // Tapping the filtered text calls onFilteredClicked, under the same weak-listener rule as
        // the clear control.
        if (filteredView != null) {
            filteredView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View e) {
                    final FeedCountListener listener = MovieFilterFeedCountView_.this.listenerRef.get();
                    if (listener != null) {
                        listener.onFilteredClicked();
                    }
                }
            });
        }
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // The inflated layout is attached to this view, and then the injector runs
            // onViewChanged on it.
            inflate(getContext(), R.layout.view_movie_filter_feed_count, this);
            injector.notifyViewChanged((ViewFinder)this);
        }
        super.onFinishInflate();
    }
}
