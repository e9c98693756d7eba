/*
 * Inflates view_grid_item into itself and assigns iconView and captionView through ViewInjector.
 * Each constructor registers the view as a listener while its own injector is the notifier, then
 * restores the previous one. onFinishInflate inflates once and notifies, which runs onViewChanged.
 */
package com.ralvera.android.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class GridItemView_ extends GridItemView
    implements ViewFinder, InjectionTarget
{

    private boolean inflated = false;
    private final ViewInjector injector = new ViewInjector();

    public GridItemView_(Context context) {
        super(context);
        initInjection();
    }

    public GridItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    private void initInjection() {
        ViewInjector injectorBackup = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener(GridItemView_.this);
        ViewInjector.replaceNotifier(injectorBackup);
    }

    public static GridItemView build(Context context) {
        GridItemView_ instance = (new GridItemView_(context));
        // The view is built in code rather than from XML, so onFinishInflate is called by hand to
        // inflate the layout and look up the child views.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(final ViewFinder finder) {
        iconView = (ImageView) finder.findViewById(R.id.icon_view);
        captionView = (TextView) finder.findViewById(R.id.caption);
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation happen only once, even if onFinishInflate runs again.
        // super.onFinishInflate is still called every time.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_grid_item, this);
            injector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
