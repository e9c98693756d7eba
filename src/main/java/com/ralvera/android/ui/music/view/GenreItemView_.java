/*
 * Concrete GenreItemView that inflates view_genre_item and binds its title. The constructor
 * registers it with its own ViewInjector, and onFinishInflate inflates once and notifies that
 * injector, which calls onViewChanged.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class GenreItemView_ extends GenreItemView implements ViewFinder, InjectionTarget {

    private final ViewInjector viewStateHolder = new ViewInjector();
    private boolean inflated = false;

    public GenreItemView_(Context context) {
        super(context);

        /** Set this view listeners */

        ViewInjector viewInjector = ViewInjector.replaceNotifier(viewStateHolder);
        // Registration runs while viewStateHolder is the current notifier; the earlier notifier is
        // put back afterwards.
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(viewInjector);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        titleView = (TextView) finder.findViewById(R.id.title);
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_genre_item, this);
            viewStateHolder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
