/*
 * Binds the action bar's views for MediaActionBarView. Each constructor registers the view with
 * its own injector. When inflation finishes, it inflates view_media_action_bar into itself once
 * and then notifies the injector with itself as the ViewFinder. onViewChanged then looks up the
 * title and both buttons, and refreshes their visibility for the current orientation.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class MediaActionBarView_ extends MediaActionBarView implements ViewFinder, InjectionTarget {

    private boolean inflated = false;
    private final ViewInjector injectionHelper = new ViewInjector();

    public MediaActionBarView_(final Context context) {
        super(context);
        initInjection();
    }

    public MediaActionBarView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    public MediaActionBarView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initInjection();
    }

    /**
     * Swaps this view's injector in only for the registration and then restores the previous one,
     * so other targets keep their own injector.
     */
    private void initInjection() {
        final ViewInjector previousHelper = ViewInjector.replaceNotifier(this.injectionHelper);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousHelper);
    }

    @Override
    public final void onViewChanged(final ViewFinder finder) {
        this.navigationButton = ((ImageButton)finder.findViewById(R.id.menu_navigation_view));
        this.titleView = ((TextView)finder.findViewById(R.id.title_view));
        this.shareButton = ((ImageButton)finder.findViewById(R.id.menu_share_view));

        // refreshButtons runs after the three fields are assigned, because updateButtons reads
        // shareButton and navigationButton.
        refreshButtons();
    }

    @Override
    public final void onFinishInflate() {
        // The flag makes the layout inflate only once, even if onFinishInflate is called more than
        // once.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.view_media_action_bar, this);
            this.injectionHelper.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
