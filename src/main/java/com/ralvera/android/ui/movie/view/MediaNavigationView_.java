/*
 * Subclass of MediaNavigationView that inflates view_media_navigation into itself and looks up the
 * control view and buttons by id. A click on the parent layout hides the overlay. Each constructor
 * registers this view with its own injector by swapping it in as the static notifier and then
 * restoring the previous one. The first onFinishInflate inflates the layout and has the injector
 * call onViewChanged.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.ralvera.android.R;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class MediaNavigationView_ extends MediaNavigationView
        implements ViewFinder, InjectionTarget {

    /**
     * Guards against inflating the layout a second time if onFinishInflate runs again.
     */
    private boolean viewsInjected = false;

    private final ViewInjector injector = new ViewInjector();

    @SuppressWarnings("UnusedDeclaration")
    public MediaNavigationView_(Context context) {
        super(context);
        initInjection();
    }

    @SuppressWarnings("UnusedDeclaration")
    public MediaNavigationView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    @SuppressWarnings("UnusedDeclaration")
    public MediaNavigationView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInjection();
    }

    private void initInjection() {
        // The previous notifier is kept so registration reaches only this view's injector and the
        // global notifier is restored afterwards.
        ViewInjector binder = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(binder);
    }

    @Override
    public final void onViewChanged(ViewFinder views) {

        addToWatchListButton = ((Button) views.findViewById(R.id.nav_add_to_watch_list_view));
        controlView = (views.findViewById(R.id.control_view));
        dislikeButton = ((Button) views.findViewById(R.id.nav_dislike_view));
        downloadButton = ((Button) views.findViewById(R.id.nav_download_view));
        likeButton = ((Button) views.findViewById(R.id.nav_like_view));
        reportButton = ((Button) views.findViewById(R.id.nav_report_view));

        View view = views.findViewById(R.id.parent_layout);
        // findViewById returns null when the id is missing from the inflated tree, so the click
        // listener is attached only when the layout exists.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    hideControls();
                }
            });
        }
    }

    @Override
    public final void onFinishInflate() {
        if (!viewsInjected) {
            viewsInjected = true;
            inflate(getContext(), R.layout.view_media_navigation, this);
            // Runs after inflate, so the lookups in onViewChanged find the newly added children.
            injector.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}
