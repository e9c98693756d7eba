/*
 * Inflates view_watch_list_header into itself and fills the progress, content and status fields of
 * the base class through a private ViewInjector. Each constructor registers this view by
 * temporarily installing that injector as the static notifier and then restoring the previous one.
 * onFinishInflate inflates once and notifies, which runs onViewChanged to look up the children.
 * build calls onFinishInflate directly because views made in code do not get that call from the
 * framework.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class WatchListHeaderView_ extends WatchListHeaderView
        implements ViewFinder, InjectionTarget {

    /**
     * Prevents a second inflation when onFinishInflate is called again.
     */
    private boolean inflated = false;
    private final ViewInjector injector = new ViewInjector();

    public WatchListHeaderView_(final Context context) {
        super(context);
        inject();
    }

    public WatchListHeaderView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        inject();
    }

    public WatchListHeaderView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inject();
    }

    private void inject() {
        // Scopes the registration to this view's injector and restores the earlier notifier
        // afterward.
        final ViewInjector previous = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget)this);
        ViewInjector.replaceNotifier(previous);
    }

    public static WatchListHeaderView build(final Context context) {
        final WatchListHeaderView_ view = new WatchListHeaderView_(context);
        // Without this call, a view built in code would keep null fields.
        view.onFinishInflate();
        return view;
    }

    @Override
    public final void onViewChanged(final ViewFinder view) {
        progressView = (ProgressBar)view.findViewById(R.id.progress_view);
        // The content field is looked up under the id named content and cast to ViewGroup, so the
        // layout element must be a ViewGroup.
        contentView = (ViewGroup)view.findViewById(R.id.content);
        statusView = (TextView)view.findViewById(R.id.status_view);
    }

    @Override
    public final void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_watch_list_header, this);
            injector.notifyViewChanged((ViewFinder)this);
        }
        super.onFinishInflate();
    }
}
