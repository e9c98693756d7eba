package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.widget.TextView;

import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;
import com.ralvera.android.R;

/**
 * Binds the title view from the genre item layout to the field declared in GenreItemView.
 */
public final class GenreItemView_ extends GenreItemView implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewStateHolder = new OnViewChangedNotifier();
    private boolean inflated = false;

    public GenreItemView_(Context context) {
        super(context);

        /** Set this view listeners */

        OnViewChangedNotifier viewInjector = OnViewChangedNotifier.replaceNotifier(viewStateHolder);
        // Makes this view the injector's target while its own state holder is active, then
        // restores the previous state.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(viewInjector);
    }

    @Override
    public final void onViewChanged(HasViews finder) {
        titleView = (TextView) finder.findViewById(R.id.title);
    }

    @Override
    public final void onFinishInflate() {
        // The inflated flag makes inflation and view injection happen only once, even if
        // onFinishInflate runs repeatedly.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_genre_item, this);
            viewStateHolder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
