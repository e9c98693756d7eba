/*
 * Inflates view_movie_filter_child_item into itself and copies its value and indicator children
 * into the base class fields. Each constructor registers this view with its own ViewInjector. When
 * onFinishInflate inflates the layout, the injector calls back into onViewChanged, which looks the
 * children up. build runs onFinishInflate by hand for views created in code, so the fields are
 * ready once build returns.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class MovieFilterChildItemView_ extends MovieFilterChildItemView
        implements ViewFinder, InjectionTarget {

    /**
     * Guards inflation so the layout is added only once, even if onFinishInflate runs more than
     * once.
     */
    private boolean inflated = false;
    private final ViewInjector injector = new ViewInjector();

    public MovieFilterChildItemView_(final Context context) {
        super(context);
        inject();
    }

    public MovieFilterChildItemView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inject();
    }

    public MovieFilterChildItemView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inject();
    }

    private void inject() {
        // The static notifier is swapped to this view's injector just for the registration call
        // and then restored. The listener lands in this instance's injector, and any injector
        // active before is left in place.
        final ViewInjector previous = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        ViewInjector.replaceNotifier(previous);
    }

    public static MovieFilterChildItemView build(final Context context) {
        final MovieFilterChildItemView_ view = new MovieFilterChildItemView_(context);
        // The framework calls onFinishInflate only for views inflated from XML, so a view built in
        // code must trigger it here.
        view.onFinishInflate();
        return view;
    }

    @Override
    public final void onViewChanged(final ViewFinder view) {
        // Runs from notifyViewChanged after inflation; the ids must exist in the inflated layout
        // for the fields to be non-null.
        valueView = (TextView)view.findViewById(R.id.value_view);
        selectedIndicator = view.findViewById(R.id.selected_indicator);
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_movie_filter_child_item, this);
            injector.notifyViewChanged((ViewFinder)this);
        }
        super.onFinishInflate();
    }
}
