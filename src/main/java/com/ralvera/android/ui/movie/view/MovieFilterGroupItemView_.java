/*
 * Inflates view_movie_filter_group_item into itself and uses a private ViewInjector to fill the
 * arrow, title and value fields of the base class. Each constructor registers this view with that
 * injector by temporarily swapping it in as the static notifier. onFinishInflate then inflates
 * once and notifies, which runs onViewChanged. build calls onFinishInflate itself so that views
 * created in code end up the same as views inflated from XML.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class MovieFilterGroupItemView_ extends MovieFilterGroupItemView
        implements ViewFinder, InjectionTarget {

    /**
     * Set on the first onFinishInflate so repeated calls do not add the layout twice.
     */
    private boolean inflated = false;
    private final ViewInjector injector = new ViewInjector();

    public MovieFilterGroupItemView_(final Context context) {
        super(context);
        inject();
    }

    public MovieFilterGroupItemView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inject();
    }

    public MovieFilterGroupItemView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inject();
    }

    private void inject() {
        // The swap-and-restore keeps the registration local to this view and leaves any earlier
        // notifier active.
        final ViewInjector previous = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        ViewInjector.replaceNotifier(previous);
    }

    public static MovieFilterGroupItemView build(final Context context) {
        final MovieFilterGroupItemView_ view = new MovieFilterGroupItemView_(context);
        // The framework does not call onFinishInflate for views built in code, so it is called
        // here before returning.
        view.onFinishInflate();
        return view;
    }

    @Override
    public final void onViewChanged(final ViewFinder view) {
        // The casts assume these ids are an ImageView and TextViews in the layout; a missing id
        // leaves its field null.
        arrowView = (ImageView)view.findViewById(R.id.arrow_view);
        titleView = (TextView)view.findViewById(R.id.title_view);
        valueView = (TextView)view.findViewById(R.id.value_view);
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_movie_filter_group_item, this);
            injector.notifyViewChanged((ViewFinder)this);
        }
        super.onFinishInflate();
    }
}
