/*
 * Concrete EqualizerItemView that inflates view_genre_item and looks up the title and equalizer
 * views in it. It binds by calling onViewChanged on itself right after inflating, rather than
 * through a registered ViewInjector.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class EqualizerItemView_ extends EqualizerItemView implements ViewFinder, InjectionTarget {

    private ViewInjector viewStateHolder;
    private boolean inflated;

    public EqualizerItemView_(Context context) {
        // viewStateHolder is left unassigned; onFinishInflate binds the views itself.
        super(context);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        titleView = (TextView) finder.findViewById(R.id.title);
        iconView = (ImageView) finder.findViewById(R.id.equalizer);
    }

    @Override
    public final void onFinishInflate() {
        // Only the first call inflates and binds, so repeated calls do not duplicate the children.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_genre_item, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }
}
